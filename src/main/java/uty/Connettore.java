/*
 * Keeps one Apache HttpClient for the whole run, so its cookie store carries the session from the
 * login call to every later call. The constructor builds every endpoint URL from one server
 * address and creates the client. The session steps (login, delegation, password change, logout)
 * go through chiama, which sends a GET or a JSON POST and then judges the reply's esito field.
 * Each request passes through esegui, which buffers a 200 body into the public entity so that
 * callers such as recuperavettoriJson can read it after the connection is closed. fatal is shared
 * state: verifica clears it on every 200 reply and fallisci sets it, so it reflects only the most
 * recent call.
 */
package uty;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Talks to the remote service over HTTP in one cookie session. Its address is the setting server
 * in connettore.properties, which the system property server overrides. Every refusal or failure
 * sets fatal, shows the message and writes CODE|MESSAGE to esito.
 */
public class Connettore {

    /**
     * fatal is cleared by any later 200 reply in verifica, so it must be checked after each step;
     * forzapwd only records whether the last login's esito was scaduta.
     */
    public boolean fatal = false, forzapwd = false;
    /** The last reply's body when its status is 200, else null. */
    public HttpEntity entity;
    /**
     * Content-Type of the last 200 reply; esegui resets it to empty before each request.
     */
    public String ct = "";
    public Gson gson = new Gson();
    /**
     * Public receipt endpoints, built in the constructor, for use with generaget and
     * generapostJson; the session endpoints below are reached only through this class's methods.
     */
    public String initRicevute, ricercaRicevute, downloadRicevute, downloadDoc;

    private String login, utenza, rilascia, cambiopassword, logout;
    /**
     * Passed to Gerrori, which puts its simple name in code 99 messages.
     */
    private Class classe;
    private RigaComando rc;
    private IVideo vi;
    /**
     * One client for all calls, so the session cookie set at login is sent with later requests;
     * spegni closes it.
     */
    private CloseableHttpClient client;
    /**
     * Read time-out in milliseconds, set on every request by esegui.
     */
    private int sotimeout = 60000;
    /**
     * True only after a delegante switch succeeded, so logoutcf knows to call rilascia.
     */
    private boolean delegato = false;

    public Connettore(Class classe, RigaComando rc, IVideo vi) {
        this.classe = classe;
        this.rc = rc;
        this.vi = vi;
        Properties impostazioni = new Properties();
        // The resource is looked up beside this class in package uty; a read failure is recorded
        // through fallisci, but construction goes on.
        try (InputStream is = Connettore.class.getResourceAsStream("connettore.properties")) {
            impostazioni.load(is);
        } catch(Exception e) {
            fallisci(e, "Impostazioni non lette : " + e);
        }
        String server = System.getProperty("server", impostazioni.getProperty("server"));
        login            = server + "/login";
        utenza           = server + "/utenza";
        rilascia         = server + "/utenza/rilascia";
        cambiopassword   = server + "/cambiopassword";
        logout           = server + "/logout";
        initRicevute     = server + "/ricevute/init";
        ricercaRicevute  = server + "/ricevute/ricerca";
        downloadRicevute = server + "/ricevute/download";
        downloadDoc      = server + "/ricevute/allegato";
        HttpClientBuilder builder = HttpClients.custom();
        if(rc.proxy.length() > 0) builder.setProxy(HttpHost.create(rc.proxy));
        client = builder.build();
    }

    /**
     * Logs in, then takes the delegante's identity when one is given. A password that has expired
     * sets both fatal and forzapwd.
     */
    public void autenticanew() {
        vi.videolog("Autenticazione utente " + rc.username);
        // Map.of throws on a null value before chiama's catch is reached; RigaComando sets
        // username and password and gives pincode an empty default.
        String esito = chiama(login, Map.of("username", rc.username, "password", rc.password, "pincode", rc.pincode));
        // chiama returns the raw esito, so an expired password yields scaduta here, while fallisci
        // has already set fatal for it.
        forzapwd = esito.equalsIgnoreCase("scaduta");
        // The delegation step runs only when the login did not fail.
        if(!fatal && rc.delegante.length() > 0) {
            vi.videolog("Utenza delegante " + rc.delegante);
            chiama(utenza, Map.of("delegante", rc.delegante));
            delegato = !fatal;
        }
    }

    public void changepassword() {
        vi.videolog("Cambio password utente " + rc.username);
        // Runs on the session opened by autenticanew; the reply is judged as in chiama.
        chiama(cambiopassword, Map.of("password", rc.password, "nuovapassword", rc.newpwd));
    }

    public void logoutat() {
        // A null body makes chiama send a GET.
        chiama(logout, null);
    }

    /**
     * Leaves the delegante's identity when one was taken, then logs out.
     */
    public void logoutcf() {
        // The delegante's identity is released before the session ends.
        if(delegato) chiama(rilascia, null);
        logoutat();
    }

    public void spegni() {
        try {
            client.close();
        } catch(IOException io) {
            vi.videolog(io.toString());
        }
    }

    public void generaget(String url) throws IOException {
        // The status is checked only after esegui has buffered or discarded the body, so entity is
        // already null when the status is not 200.
        verifica(esegui(new HttpGet(url)), url);
    }

    public void generapostJson(String url, Class type, Object body) throws IOException {
        HttpPost post = new HttpPost(url);
        // The body is serialized with the given type; chiama passes Map.class.
        post.setEntity(new StringEntity(gson.toJson(body, type), ContentType.APPLICATION_JSON));
        verifica(esegui(post), url);
    }

    public int getsotimeout() {
        return sotimeout;
    }

    /** The read time-out, in milliseconds, of the requests that follow. */
    public void settasotimeout(int ms) {
        sotimeout = ms;
    }

    /**
     * The receipts of the last search reply, each as the map that ControlloInvio reads, or null
     * when there are none.
     */
    public ArrayList<Map<String,Object>> recuperavettoriJson() throws IOException {
        // Reads the body that esegui buffered, so it is still readable after the response was
        // closed.
        if(entity == null) return null;
        JsonObject risposta = JsonParser.parseString(EntityUtils.toString(entity, "UTF-8")).getAsJsonObject();
        // A reply without a ricevute member and one with an empty array both give null, not an
        // empty list.
        if(!risposta.has("ricevute") || risposta.getAsJsonArray("ricevute").size() == 0) return null;
        // dataInvio arrives as dd/MM/yyyy and is rewritten as yyyyMMdd, e.g. 10/01/2026 becomes
        // 20260110; a missing or malformed date makes Joda throw IllegalArgumentException out of
        // this method.
        DateTimeFormatter datain = DateTimeFormat.forPattern("dd/MM/yyyy");
        DateTimeFormatter dataout = DateTimeFormat.forPattern("yyyyMMdd");
        ArrayList<Map<String,Object>> vettori = new ArrayList<>();
        for(JsonElement elemento : risposta.getAsJsonArray("ricevute")) {
            JsonObject r = elemento.getAsJsonObject();
            // TreeMap keeps the keys in sorted order.
            Map<String,Object> mappa = new TreeMap<>();
            mappa.put("protocollo"     , testo(r, "protocollo"));
            mappa.put("codicefornitura", testo(r, "codiceFornitura"));
            mappa.put("nomefile"       , testo(r, "nomeFile"));
            mappa.put("url"            , testo(r, "url"));
            mappa.put("urlallegato"    , testo(r, "urlAllegato"));
            // These three members are read without testo's guard, so a missing one throws
            // NullPointerException.
            mappa.put("serno"          , r.get("serno").getAsLong());
            mappa.put("scaricata"      , r.get("scaricata").getAsInt());
            mappa.put("disponibile"    , r.get("disponibile").getAsBoolean());
            String datainvio = dataout.print(datain.parseLocalDate(testo(r, "dataInvio")));
            // Fixed-width line: protocol padded to 17, file name to 36, date to 8 and state to 20,
            // 81 characters in all. A longer value is not cut, so it shifts the columns after it.
            mappa.put("record", String.format("%-17s%-36s%-8s%-20s", mappa.get("protocollo"), mappa.get("nomefile"), datainvio, testo(r, "stato")));
            vettori.add(mappa);
        }
        return vettori;
    }

    /**
     * Writes the output file: the values of the map, in its order, one a line.
     */
    public void scriviuscitacontrollo(Map univoco) {
        // FileWriter replaces any existing output file and uses the platform charset.
        try (FileWriter fw = new FileWriter(rc.acbl)) {
            for(Object riga : univoco.values()) fw.write(riga + System.lineSeparator());
        } catch(IOException io) {
            fallisci(io, "Scrittura di " + rc.acbl + " fallita : " + io);
        }
    }

    /**
     * Sends one call of the session (a GET when corpo is null) and returns the esito of its JSON
     * reply; anything but ok is a refusal. Returns "" when the call failed.
     */
    private String chiama(String url, Map corpo) {
        try {
            // Both paths go through esegui and verifica, so a non-200 reply has already set fatal
            // and left entity null.
            if(corpo == null) generaget(url); else generapostJson(url, Map.class, corpo);
            // An empty result tells callers that no esito could be read.
            if(entity == null) return "";
            JsonObject risposta = JsonParser.parseString(EntityUtils.toString(entity, "UTF-8")).getAsJsonObject();
            String esito = testo(risposta, "esito");
            // The check ignores case, so OK also succeeds; any other esito, scaduta included, is
            // reported with the server's messaggio, e.g. esito ko and messaggio X give "ko : X".
            if(!esito.equalsIgnoreCase("ok")) fallisci(esito + " : " + testo(risposta, "messaggio"));
            return esito;
        } catch(Throwable t) {
            fallisci(t, t.toString());
            return "";
        }
    }

    private int esegui(HttpRequestBase richiesta) throws IOException {
        // The time-out is set on each request, so a settasotimeout call applies from the next
        // request on.
        richiesta.setConfig(RequestConfig.custom().setSocketTimeout(sotimeout).build());
        if(rc.debug) vi.videolog(richiesta.getMethod() + " " + richiesta.getURI());
        // Cleared first, so a failed call never leaves the previous reply's body or type visible.
        entity = null;
        ct = "";
        // try-with-resources closes the response; the body survives because BufferedHttpEntity has
        // already copied it into memory.
        try (CloseableHttpResponse risposta = client.execute(richiesta)) {
            if(rc.debug) vi.videolog("Risposta : " + risposta.getStatusLine());
            int stato = risposta.getStatusLine().getStatusCode();
            if(stato == 200 && risposta.getEntity() != null) {
                entity = new BufferedHttpEntity(risposta.getEntity());
                if(entity.getContentType() != null) ct = entity.getContentType().getValue();
            } else {
                // Consuming a body that is not kept frees the connection for reuse; a null entity
                // is allowed here.
                EntityUtils.consume(risposta.getEntity());
            }
            return stato;
        }
    }

    private void verifica(int stato, String url) {
        // A 200 clears fatal, so a failure followed by a successful call leaves fatal false.
        if(stato == 200) fatal = false; else fallisci("Risposta " + stato + " da " + url);
    }

    private void fallisci(String motivo) {
        // Wrapping the text in a GENERICO TsException makes Gerrori write code 99 with exactly
        // this text.
        TsException te = new TsException(TsException.eErrori.GENERICO);
        te.smotivo = motivo;
        fallisci(te, motivo);
    }

    private void fallisci(Throwable t, String motivo) {
        // Each failure overwrites esito, so the file holds only the latest failure.
        fatal = true;
        vi.videolog(motivo);
        new Gerrori(t, classe).scrivierrore(rc.esito);
    }

    private static String testo(JsonObject oggetto, String nome) {
        // A missing or JSON-null member gives an empty string instead of throwing.
        return oggetto.has(nome) && !oggetto.get(nome).isJsonNull() ? oggetto.get(nome).getAsString() : "";
    }
}
