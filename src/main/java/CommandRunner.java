/**
 * On run, executes the stored command through the owner's executor, then notifies the owner that
 * it finished.
 */
class CommandRunner implements Runnable {
    private final String command;
    private final CommandHost owner;

    CommandRunner( CommandHost _owner, String cmd ) {
        owner = _owner;
        command = cmd;
    }

    public void run() {
        CommandHost.getExecutor(owner).execute( command );
        owner.onCommandDone();                    
    }
}
