package de.bralevel.dashface.interfaces;

// Handler der Grün meldet wenn er fertig ist...
public interface IWorkFinishedHandler
{
    /**
     * Called once the work is finished; no result is passed.
     */
    void workFinished();
}
