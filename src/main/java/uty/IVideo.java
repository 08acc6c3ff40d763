package uty;

public interface IVideo {

    void setVisible(boolean visibile);

    void settalabel(String label);

    /** Adds n to the progress. */
    void avanza(int n);

    /** Sets the progress to step times inc, within 0 and 100. */
    void avanza(int step, float inc);

    void videolog(String riga);
}
