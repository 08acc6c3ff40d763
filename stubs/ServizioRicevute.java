/*
 * STAND-IN for the remote receipts service that uty.Connettore talks to. It is not the real
 * service: a small server on the JDK's com.sun.net.httpserver that answers the protocol in the
 * README from a data file (stubs/dati.json), keeping every change in memory.
 *
 * Start: java -cp "target/lib/*" stubs/ServizioRicevute.java PORT DATAFILE [DELAY]
 * DELAY: milliseconds per day of a date search (default 0), to play a slow service.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ServizioRicevute {

    static class Utente { String username, password, pincode; boolean scaduta; List<String> deleganti; }

    static class Ricevuta {
        String titolare, protocollo, codiceFornitura, nomeFile, dataInvio, stato;
        int scaricata; boolean disponibile; long serno;
        String nomeRicevuta, testoRicevuta, nomeAllegato, testoAllegato;
    }

    static class Dati { List<Utente> utenti; List<Ricevuta> ricevute; }

    /** A logged-in session: its user, whose receipts it sees, and whether it may only change the password. */
    static class Sessione { Utente utente; String titolare; boolean scaduta; }

    static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final Gson GSON = new Gson();
    static final Map<String, Sessione> SESSIONI = new ConcurrentHashMap<>();
    static Dati dati;
    static long ritardo;

    public static void main(String[] args) throws IOException {
        dati = GSON.fromJson(Files.readString(Path.of(args[1])), Dati.class);
        ritardo = args.length > 2 ? Long.parseLong(args[2]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ServizioRicevute::gestisci);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Servizio ricevute (stand-in) sulla porta " + args[0]);
    }

    static void gestisci(HttpExchange ex) throws IOException {
        JsonObject risposta;
        int stato = 200;
        try {
            String percorso = ex.getRequestURI().getPath();
            JsonObject corpo = ex.getRequestMethod().equals("POST")
                ? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
            Sessione s = sessione(ex);
            if(percorso.equals("/login")) {
                risposta = login(ex, corpo);
            } else if(s == null || (s.scaduta && !percorso.equals("/cambiopassword") && !percorso.equals("/logout"))) {
                stato = 401;
                risposta = esito("ko", "Sessione non valida");
            } else {
                if(percorso.equals("/ricevute/ricerca")) attendi(corpo);
                risposta = rispondi(ex, s, percorso, corpo);
            }
        } catch(Exception e) {
            stato = 500;
            risposta = esito("ko", e.toString());
        }
        byte[] testo = GSON.toJson(risposta).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(stato, testo.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(testo); }
    }

    static synchronized JsonObject login(HttpExchange ex, JsonObject corpo) {
        Utente u = dati.utenti.stream().filter(x -> x.username.equals(campo(corpo, "username"))).findFirst().orElse(null);
        if(u == null || !u.password.equals(campo(corpo, "password"))) return esito("ko", "Utente o password errati");
        String pincode = campo(corpo, "pincode");
        if(!pincode.isEmpty() && !pincode.equals(u.pincode)) return esito("ko", "Pincode errato");
        Sessione s = new Sessione();
        s.utente = u;
        s.titolare = u.username;
        s.scaduta = u.scaduta;
        String id = UUID.randomUUID().toString();
        SESSIONI.put(id, s);
        ex.getResponseHeaders().add("Set-Cookie", "SESSIONE=" + id + "; Path=/");
        return u.scaduta ? esito("scaduta", "Password scaduta: va cambiata") : esito("ok", null);
    }

    static synchronized JsonObject rispondi(HttpExchange ex, Sessione s, String percorso, JsonObject corpo) {
        switch(percorso) {
            case "/utenza":
                String delegante = campo(corpo, "delegante");
                if(s.utente.deleganti == null || !s.utente.deleganti.contains(delegante)) return esito("ko", "Nessuna delega da " + delegante);
                s.titolare = delegante;
                return esito("ok", null);
            case "/utenza/rilascia":
                s.titolare = s.utente.username;
                return esito("ok", null);
            case "/cambiopassword":
                String nuova = campo(corpo, "nuovapassword");
                if(!s.utente.password.equals(campo(corpo, "password"))) return esito("ko", "Password attuale errata");
                if(nuova.length() < 8 || nuova.equals(s.utente.password)) return esito("ko", "Nuova password non valida");
                s.utente.password = nuova;
                s.utente.scaduta = false;
                s.scaduta = false;
                return esito("ok", null);
            case "/logout":
                SESSIONI.values().remove(s);
                return esito("ok", null);
            case "/ricevute/init":
                return esito("ok", null);
            case "/ricevute/ricerca":
                return ricerca(s, corpo);
            case "/ricevute/download":
            case "/ricevute/allegato":
                boolean allegato = percorso.endsWith("allegato");
                for(Ricevuta r : dati.ricevute) {
                    if(!r.titolare.equals(s.titolare) || !r.codiceFornitura.equals(campo(corpo, "codiceFornitura"))) continue;
                    if(allegato ? r.serno != corpo.get("serno").getAsLong() : !r.protocollo.equals(campo(corpo, "protocollo"))) continue;
                    String nome = allegato ? r.nomeAllegato : r.nomeRicevuta;
                    if(nome == null) break;
                    r.scaricata = 1;
                    JsonObject file = new JsonObject();
                    file.addProperty("nomeFile", nome);
                    String testo = allegato ? r.testoAllegato : r.testoRicevuta;
                    file.addProperty("fileBase64", Base64.getEncoder().encodeToString(testo.getBytes(StandardCharsets.UTF_8)));
                    JsonObject risposta = esito("ok", null);
                    risposta.add("file", file);
                    return risposta;
                }
                return esito("ko", "File non disponibile");
            default:
                return esito("ko", "Servizio sconosciuto : " + percorso);
        }
    }

    /** By protocol when one is given, else every receipt sent between the two dates, both included. */
    static JsonObject ricerca(Sessione s, JsonObject corpo) {
        String protocollo = campo(corpo, "protocollo");
        JsonArray trovate = new JsonArray();
        for(Ricevuta r : dati.ricevute) {
            if(!r.titolare.equals(s.titolare)) continue;
            if(!protocollo.isEmpty() ? !r.protocollo.equals(protocollo) : !compresa(r.dataInvio, corpo)) continue;
            JsonObject v = GSON.toJsonTree(r).getAsJsonObject();
            for(String interno : new String[] {"titolare", "nomeRicevuta", "testoRicevuta", "nomeAllegato", "testoAllegato"}) v.remove(interno);
            v.addProperty("url", "/ricevute/download?protocollo=" + r.protocollo);
            v.addProperty("urlAllegato", r.nomeAllegato == null ? "" : "/ricevute/allegato?serno=" + r.serno);
            trovate.add(v);
        }
        JsonObject risposta = esito("ok", null);
        risposta.add("ricevute", trovate);
        return risposta;
    }

    static boolean compresa(String data, JsonObject corpo) {
        LocalDate d = LocalDate.parse(data, DATA);
        return !d.isBefore(LocalDate.parse(campo(corpo, "dataInizio"), DATA)) && !d.isAfter(LocalDate.parse(campo(corpo, "dataFine"), DATA));
    }

    /** Plays a slow service: DELAY milliseconds for each day of a date search. */
    static void attendi(JsonObject corpo) throws InterruptedException {
        if(ritardo == 0 || !campo(corpo, "protocollo").isEmpty()) return;
        long giorni = ChronoUnit.DAYS.between(LocalDate.parse(campo(corpo, "dataInizio"), DATA), LocalDate.parse(campo(corpo, "dataFine"), DATA)) + 1;
        Thread.sleep(ritardo * giorni);
    }

    static Sessione sessione(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if(cookie == null) return null;
        for(String parte : cookie.split(";")) {
            String[] kv = parte.trim().split("=", 2);
            if(kv.length == 2 && kv[0].equals("SESSIONE")) return SESSIONI.get(kv[1]);
        }
        return null;
    }

    static JsonObject esito(String esito, String messaggio) {
        JsonObject o = new JsonObject();
        o.addProperty("esito", esito);
        if(messaggio != null) o.addProperty("messaggio", messaggio);
        return o;
    }

    static String campo(JsonObject o, String nome) {
        return o.has(nome) && !o.get(nome).isJsonNull() ? o.get(nome).getAsString() : "";
    }
}
