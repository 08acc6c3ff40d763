/*
 * Reads the arguments in one pass. A word without = that is DEBUG or HTML, in any case, sets a
 * flag, and a KEY=VALUE word with a known key fills an option. Any other word fills username,
 * password and dir in turn, and a fourth such word, or fewer than three, prints the usage and
 * exits. The constructor then derives the fixed file names under dir, creates dir/temp and the
 * Video, and, when fileinput is true, stops with code 01 if dacbl.txt is missing.
 */
package uty;

import java.io.File;

/**
 * The command line: USER PASSWORD DIR, then KEY=VALUE words and flags. It names the files in DIR
 * and creates the program's IVideo.
 */
public class RigaComando {

    public String username, password, dir;
    public String newpwd = "", pincode = "", delegante = "", proxy = "";
    public boolean debug = false, html = false;
    public String esito, dacbl, acbl, dirtemp;
    public IVideo video;

    public RigaComando(String[] args, boolean fileinput, Class classe, String utilizzo) {
        int posizione = 0;
        for(String arg : args) {
            int uguale = arg.indexOf('=');
            // Keys match in any case, so pincode=1 works; an unknown KEY=VALUE word, e.g. FOO=1,
            // falls through whole to the next free positional slot.
            String chiave = uguale < 0 ? arg.toUpperCase() : arg.substring(0, uguale).toUpperCase();
            String valore = uguale < 0 ? "" : arg.substring(uguale + 1);
            if(uguale < 0 && chiave.equals("DEBUG")) debug = true;
            else if(uguale < 0 && chiave.equals("HTML")) html = true;
            else if(uguale >= 0 && chiave.equals("DELEGANTE")) delegante = valore;
            else if(uguale >= 0 && chiave.equals("PINCODE")) pincode = valore;
            else if(uguale >= 0 && chiave.equals("NEWPWD")) newpwd = valore;
            else if(uguale >= 0 && chiave.equals("PROXY")) proxy = valore;
            else if(posizione == 0) { username = arg; posizione++; }
            else if(posizione == 1) { password = arg; posizione++; }
            else if(posizione == 2) { dir = arg; posizione++; }
            else esci(utilizzo);
        }
        // Exit status -1 is seen as 255 by a parent process on Unix-like systems.
        if(posizione < 3) esci(utilizzo);
        esito   = dir + File.separator + "esito.txt";
        dacbl   = dir + File.separator + "dacbl.txt";
        acbl    = dir + File.separator + "acbl.txt";
        dirtemp = dir + File.separator + "temp";
        // mkdirs also creates dir if it is missing; its result is not checked.
        new File(dirtemp).mkdirs();
        // Only the HTML flag gives Video a log file; otherwise it gets null and writes no page.
        video = new Video(classe, html ? dir + File.separator + "log.html" : null);
        // Checked only when fileinput is true; the exit prevents every later step.
        if(fileinput && !new File(dacbl).isFile()) {
            Gerrori err = new Gerrori(new TsException(TsException.eErrori.NOTODO), classe);
            err.scrivierrore(esito);
            video.videolog("File di input assente : " + dacbl);
            System.exit(-1);
        }
    }

    private static void esci(String utilizzo) {
        System.out.println(utilizzo);
        System.exit(-1);
    }
}
