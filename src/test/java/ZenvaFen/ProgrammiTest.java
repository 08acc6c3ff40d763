/*
 * Each test makes a temporary directory holding dacbl.txt and runs a ZenvaFen program as a
 * separate JVM, with -Dserver pointed at a local service process. It then checks the exit status,
 * the esito.txt line and the files the program wrote. @Before starts a new service on a free port
 * for every test and @After destroys it, so a password changed in one test stays unchanged in the
 * next. The programs and the service need target/classes and the jars in target/lib, so both must
 * be built before the tests run.
 */
package ZenvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the programs as the README starts them, as child processes, against the stand-in of the
 * service started the same way; each test has a fresh stand-in, so data changes do not leak.
 */
public class ProgrammiTest {

    /**
     * The children run on the same Java installation as the tests.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    /**
     * The trailing * is a classpath wildcard, which the java launcher expands; no shell is
     * involved.
     */
    private static final String LIB = "target" + File.separator + "lib" + File.separator + "*";
    private Process servizio;
    private int porta;

    @Before
    public void avvia() throws Exception {
        porta = portalibera();
        servizio = avviaservizio(porta, 0);
    }

    @After
    public void ferma() {
        servizio.destroy();
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed on return so the
     * service can bind that port.
     */
    private static int portalibera() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private static Process avviaservizio(int porta, long ritardo) throws Exception {
        // Starts the service from its source file, passing the port, the data file and the per-day
        // delay.
        Process p = new ProcessBuilder(JAVA, "-cp", LIB, "stubs/ServizioRicevute.java", "" + porta, "stubs/dati.json", "" + ritardo)
            .inheritIO().start();
        // Polls up to 300 times, 100 ms apart (about 30 s), until a connection succeeds; the probe
        // socket is closed at once.
        for(int i = 0; i < 300; i++) {
            try (Socket prova = new Socket("localhost", porta)) { return p; } catch(IOException attesa) { Thread.sleep(100); }
        }
        throw new IllegalStateException("Lo stand-in non parte");
    }

    /**
     * Starts the program as USER PASSWORD DIR, then the other words, and returns its exit code;
     * what it shows is appended to DIR/video.txt.
     */
    private int esegui(int porta, String programma, Path dir, String utente, String password, String... parole) throws Exception {
        // Headless mode makes Video print to standard output instead of opening a window, and
        // -Dserver overrides the address in connettore.properties.
        List<String> comando = new ArrayList<>(Arrays.asList(JAVA, "-Djava.awt.headless=true", "-Dserver=http://localhost:" + porta,
            "-cp", "target" + File.separator + "classes" + File.pathSeparator + LIB, "ZenvaFen." + programma, utente, password, dir.toString()));
        comando.addAll(Arrays.asList(parole));
        // Standard error is merged in and appended, so video.txt gathers every run made in the
        // same directory; waitFor returns the exit status.
        return new ProcessBuilder(comando).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("video.txt").toFile())).start().waitFor();
    }

    private int esegui(String programma, Path dir, String utente, String password, String... parole) throws Exception {
        return esegui(porta, programma, dir, utente, password, parole);
    }

    private static String esito(Path dir) throws IOException {
        // trim drops the line separator that Gerrori appends.
        return Files.readString(dir.resolve("esito.txt")).trim();
    }

    private static String record(String protocollo, String nomefile, String datada, String dataa, String cosafaccio) {
        // One input line in fixed columns: protocol 17, file name 36, two dates of 8 each and a
        // one-character action, 70 characters plus a newline.
        return String.format("%-17s%-36s%-8s%-8s%-1s%n", protocollo, nomefile, datada, dataa, cosafaccio);
    }

    private static Path cartella(String... righe) throws IOException {
        Path dir = Files.createTempDirectory("zenvafen");
        // Each record carries its own newline, so they are joined with nothing; no records give an
        // empty dacbl.txt.
        Files.writeString(dir.resolve("dacbl.txt"), String.join("", righe));
        return dir;
    }

    @Test
    public void chkpwdAccettaCredenzialiGiusteAncheConDelegante() throws Exception {
        Path dir = cartella();
        // The HTML flag makes the program write log.html, which is checked next.
        assertEquals(0, esegui("Chkpwd", dir, "rossi", "Segreta01", "HTML"));
        assertEquals("00|Operazione Completata", esito(dir));
        assertTrue(Files.readString(dir.resolve("log.html")).contains("Autenticazione utente rossi"));
        assertEquals(0, esegui("Chkpwd", dir, "rossi", "Segreta01", "DELEGANTE=bianchi"));
        assertEquals("00|Operazione Completata", esito(dir));
    }

    @Test
    public void loginRifiutati() throws Exception {
        Path dir = cartella(record("26011012000001", "", "", "", "T"));
        // Four refusals in turn, each identified by the message text that ends up in esito.txt: a
        // wrong password, a user without the requested delegation, an expired password and a wrong
        // pincode.
        assertEquals(255, esegui("Chkpwd", dir, "rossi", "Sbagliata1"));
        assertTrue(esito(dir).startsWith("99|"));
        assertEquals(255, esegui("Chkpwd", dir, "bianchi", "Segreta02", "DELEGANTE=rossi"));
        assertTrue(esito(dir).contains("delega"));
        assertEquals(255, esegui("Chkpwd", dir, "verdi", "Vecchia01"));
        assertTrue(esito(dir).contains("scaduta"));
        assertEquals(255, esegui("ControlloInvio", dir, "rossi", "Segreta01", "PINCODE=999999"));
        assertTrue(esito(dir).contains("Pincode"));
        // The failed login must stop ControlloInvio before it writes any output.
        assertFalse(Files.exists(dir.resolve("acbl.txt")));
    }

    @Test
    public void cambioPwdCambiaLaPassword() throws Exception {
        Path dir = cartella();
        assertEquals(0, esegui("CambioPwd", dir, "neri", "Segreta04", "NEWPWD=Nuovissima4"));
        assertEquals("00|Operazione Completata", esito(dir));
        // The change is proved by logging in with the new password and being refused with the old
        // one.
        assertEquals(0, esegui("Chkpwd", dir, "neri", "Nuovissima4"));
        assertEquals(255, esegui("Chkpwd", dir, "neri", "Segreta04"));
    }

    @Test
    public void cambioForzatoDellaPasswordScaduta() throws Exception {
        Path dir = cartella();
        // The service rejects the short new password; the next run with the same old password then
        // succeeds, because the failed attempt changed nothing.
        assertEquals(255, esegui("CambioPwd", dir, "verdi", "Vecchia01", "NEWPWD=corta"));
        assertTrue(esito(dir).startsWith("99|"));
        assertEquals(0, esegui("CambioPwd", dir, "verdi", "Vecchia01", "NEWPWD=Rinnovata01"));
        assertEquals("00|Operazione Completata", esito(dir));
        assertEquals(0, esegui("Chkpwd", dir, "verdi", "Rinnovata01"));
    }

    @Test
    public void controlloInvioScaricaRicevuteEAllegati() throws Exception {
        // Three records: one by protocol, one by file name with dates and one by dates only; the
        // expected files and lines depend on the data in stubs/dati.json.
        Path dir = cartella(record("26011012000001", "", "", "", "N"),
                            record("", "IT01234567890_00002.xml", "20260101", "20260228", " "),
                            record("", "", "20260120", "20260220", "T"));
        assertEquals(0, esegui("ControlloInvio", dir, "rossi", "Segreta01", "PINCODE=111111"));
        assertEquals("00|Operazione Completata", esito(dir));
        Path temp = dir.resolve("temp");
        assertEquals("<ricevuta>consegna 00001</ricevuta>", Files.readString(temp.resolve("IT01234567890_00001_RC_001.xml")));
        assertEquals("<metadati>00004</metadati>", Files.readString(temp.resolve("IT01234567890_00004_MT_001.xml")));
        // A download that the service refuses is kept as a JSON file named after the protocol,
        // holding esito ko.
        assertTrue(Files.readString(temp.resolve("26020312000003.json")).contains("\"esito\":\"ko\""));
        List<String> uscita = Files.readAllLines(dir.resolve("acbl.txt"));
        assertEquals(5, uscita.size());
        assertTrue(uscita.contains(String.format("%-17s%-36s%-8s%-20s%-36s%-36s", "26011012000001", "IT01234567890_00001.xml", "20260110",
            "CONSEGNATA", "IT01234567890_00001_RC_001.xml", "IT01234567890_00001_MT_001.xml")));
        // %72s pads an empty value to 72 spaces, that is two blank 36-character columns.
        assertTrue(uscita.contains(String.format("%-17s%-36s%-8s%-20s%72s", "26012512000002", "IT01234567890_00002.xml", "20260125", "CONSEGNATA", "")));
        // %-72s pads one name to 72 characters, the width of two columns.
        assertTrue(uscita.contains(String.format("%-17s%-36s%-8s%-20s%-72s", "26012512000002", "IT01234567890_00002.xml", "20260125", "CONSEGNATA",
            "IT01234567890_00002_RC_001.xml")));
    }

    @Test
    public void controlloInvioSceltePerScaricata() throws Exception {
        // January holds one receipt never downloaded (scaricata 0) and one already downloaded (1).
        Path dir = cartella(record("", "", "20260101", "20260131", "S"),
                            record("", "", "20260101", "20260131", "C"));
        // No PINCODE is given, so the login sends the empty default.
        assertEquals(0, esegui("ControlloInvio", dir, "rossi", "Segreta01"));
        assertEquals(Arrays.asList("IT01234567890_00002_RC_001.xml"), Arrays.asList(dir.resolve("temp").toFile().list()));
        List<String> uscita = Files.readAllLines(dir.resolve("acbl.txt"));
        assertEquals(3, uscita.size());
        assertTrue(uscita.contains(String.format("%-17s%-36s%-8s%-20s%72s", "26011012000001", "IT01234567890_00001.xml", "20260110", "CONSEGNATA", "")));
    }

    @Test
    public void controlloInvioSenzaLavoro() throws Exception {
        Path dir = cartella();
        // An empty dacbl.txt and a missing one both give code 01, a malformed date gives 99, and a
        // protocol with no receipt gives 03.
        assertEquals(255, esegui("ControlloInvio", dir, "rossi", "Segreta01"));
        assertTrue(esito(dir).startsWith("01|"));
        Files.delete(dir.resolve("dacbl.txt"));
        assertEquals(255, esegui("ControlloInvio", dir, "rossi", "Segreta01"));
        assertTrue(esito(dir).startsWith("01|"));
        Files.writeString(dir.resolve("dacbl.txt"), record("", "", "2026AB01", "20260131", "T"));
        assertEquals(255, esegui("ControlloInvio", dir, "rossi", "Segreta01"));
        assertTrue(esito(dir).startsWith("99|"));
        Files.writeString(dir.resolve("dacbl.txt"), record("26011012000009", "", "", "", "T"));
        assertEquals(255, esegui("ControlloInvio", dir, "rossi", "Segreta01"));
        assertTrue(esito(dir).startsWith("03|"));
    }

    @Test
    public void ricercaPerDateScadutaSiDivideInGiorni() throws Exception {
        // 16 s a day: the two-day search passes the 30 s time-out, each one-day search does not.
        int portalenta = portalibera();
        Process lento = avviaservizio(portalenta, 16000);
        try {
            Path dir = cartella(record("", "", "20260217", "20260218", "T"));
            // DEBUG makes Connettore log every request as METHOD URL, which the count below reads
            // back from video.txt.
            assertEquals(0, esegui(portalenta, "ControlloInvio", dir, "rossi", "Segreta01", "DEBUG"));
            assertTrue(Files.exists(dir.resolve("temp").resolve("IT01234567890_00004_NS_001.xml")));
            // Three search requests: the two-day search that times out, then one for each day.
            assertEquals(3, Files.readAllLines(dir.resolve("video.txt")).stream().filter(r -> r.endsWith("/ricevute/ricerca")).count());
        } finally {
            // finally destroys the slow service even when an assertion fails; the regular service
            // is still destroyed by @After.
            lento.destroy();
        }
    }
}
