/*
 * Shows progress in a small Swing window or, when no display is available, on standard output.
 * When a path is given, it also mirrors each label and log line into an HTML file. finestra is
 * null exactly in the headless case, and every method checks it before touching a component. Both
 * avanza forms share one progress value, which is always kept within 0 to 100.
 */
package uty;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A small progress window titled with the program's name. With no display the labels and log
 * lines go to standard output; with a log file they also go there as an HTML page.
 */
public class Video implements IVideo {

    private JFrame finestra;
    private JLabel etichetta;
    private JProgressBar barra;
    private JTextArea log;
    private int progresso = 0;
    private String filehtml;
    private StringBuilder righehtml = new StringBuilder();

    public Video(Class classe, String filehtml) {
        this.filehtml = filehtml;
        // No component is created when headless, so finestra stays null.
        if(GraphicsEnvironment.isHeadless()) return;
        finestra = new JFrame(classe.getSimpleName());
        etichetta = new JLabel(" ");
        barra = new JProgressBar(0, 100);
        barra.setStringPainted(true);
        log = new JTextArea(12, 50);
        log.setEditable(false);
        finestra.add(etichetta, BorderLayout.NORTH);
        finestra.add(new JScrollPane(log), BorderLayout.CENTER);
        finestra.add(barra, BorderLayout.SOUTH);
        finestra.pack();
        finestra.setLocationRelativeTo(null);
        // Closing the window ends the whole JVM.
        finestra.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    public void setVisible(boolean visibile) {
        if(finestra != null) finestra.setVisible(visibile);
    }

    public void settalabel(String label) {
        if(finestra != null) etichetta.setText(label); else System.out.println(label);
        scrivihtml("<h3>" + html(label) + "</h3>");
    }

    public void avanza(int n) {
        imposta(progresso + n);
    }

    public void avanza(int step, float inc) {
        // e.g. step 3 and inc 33.4f give round(100.2) = 100, while step 4 gives 134, which imposta
        // clamps to 100.
        imposta(Math.round(step * inc));
    }

    public void videolog(String riga) {
        if(finestra != null) log.append(riga + "\n"); else System.out.println(riga);
        scrivihtml("<pre>" + html(riga) + "</pre>");
    }

    private void imposta(int valore) {
        // Clamped, e.g. avanza(30) from 90 gives 100, and a negative total gives 0.
        progresso = Math.max(0, Math.min(100, valore));
        if(finestra != null) barra.setValue(progresso);
    }

    /**
     * The page is written anew at each line, so it is whole even when the program exits.
     */
    private void scrivihtml(String riga) {
        // With no log file, no lines are kept in memory either.
        if(filehtml == null) return;
        // Every line stays in memory and the whole page is rewritten each time, so each write
        // costs more as the log grows.
        righehtml.append(riga).append(System.lineSeparator());
        try (FileWriter fw = new FileWriter(filehtml)) {
            fw.write("<html><body>" + System.lineSeparator() + righehtml + "</body></html>" + System.lineSeparator());
        } catch(IOException io) {
            System.err.println("Impossibile scrivere " + filehtml + " : " + io);
        }
    }

    private static String html(String testo) {
        // & is replaced first, so the entities added for < and > are not escaped a second time.
        return testo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
