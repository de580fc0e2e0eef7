// Stand-in for the host tool's script executor: only the interruption flag that this project reads.
package oracle.dbtools.raptor.newscriptrunner;

public class ScriptExecutor {
    private volatile boolean interrupted;

    public boolean getInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }
}
