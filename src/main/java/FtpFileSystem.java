/*
 * Gives FTP access to a remote file system through FtpChannel connections. A default channel is
 * built unconnected in the constructor and connected by getRoot through initChannel; it carries
 * listings, metadata, directory creation, renames and deletes. A read and a write each claim a
 * channel. Whichever opens first takes the default channel, and if the other side already holds a
 * channel, a second connection is built and logged in. The readOpen and writeOpen flags and the
 * channel fields record these claims, and closeChannel releases them. Feature flags found at
 * connect time (MLST, MDTM, SIZE) choose how listings and file info are loaded.
 */
import java.io.InputStream;
import java.io.OutputStream;

public class FtpFileSystem extends RemoteFileSystem {
    
    private static final AppLogger log = AppLogger.getLogger(FtpFileSystem.class);

    /**
     * Channel claimed by the open read: either defaultChannel or a second connection. It is null
     * when no read is open, and openForRead refuses to run while it is non-null.
     */
    private FtpChannel readChannel = null;
    private FtpChannel writeChannel = null;
    private final FtpChannel defaultChannel;

    /**
     * Transfer stream of the open read; it is released and nulled by closeChannel before the
     * channel finishes or closes.
     */
    private TransferStream readStream = null;
    private TransferStream writeStream = null;

    /**
     * Listing format given to the channels: 1 for UNIX, 0 for WINDOWS and 6 for MLSX from the
     * settings, otherwise MLSx when MLST works or the channel's own detection. The value 6 lets
     * listFiles mark every entry as loaded without extra queries.
     */
    private int listType = -1;
    /**
     * Set true in initChannel when the server's feature reply names the command; initialising a
     * second connection can update them again.
     */
    protected boolean mlstSupported = false;
    protected boolean mdtmSupported = false;
    protected boolean sizeSupported = false;
    
    /**
     * Set as soon as a side claims a channel, before it connects or opens the file, so
     * closeChannel still runs for a side whose open failed partway.
     */
    private boolean readOpen = false;
    private boolean writeOpen = false;

    /**
     * Only builds the default channel; nothing connects until getRoot.
     */
    public FtpFileSystem( ConnectionSettings settings ) throws RemoteFsException {
        super( settings );

        defaultChannel = createChannel();
        super.setRemote(true);
        super.setStreaming(true);
    }
    
    /**
     * Modified times are available from either MDTM or MLST data.
     */
    public boolean supportsModifiedTime() {
        return mdtmSupported || mlstSupported;
    }

    /**
     * Sizes are available from either MLST data or the SIZE command.
     */
    public boolean supportsSizeInfo() {
        return mlstSupported || sizeSupported;
    }

    /**
     * Empty; openForRead calls it when opening fails.
     */
    public void onOpen(TaskContext c) {
    }

    /**
     * Finishes the read normally, so the default channel stays connected and a second connection
     * is quit.
     */
    public void closeRead(TaskContext c) throws RemoteFsException {
        closeChannel( true, true, c );
    }
    
    /**
     * Releases the read side or the write side. With fin, the transfer is finished and a second
     * connection is quit, but the default channel stays connected. Without fin, the channel is
     * closed. If finishing fails, it falls back to close. With no stream, a second connection is
     * closed. After the open check, the channel field and open flag are always cleared.
     */
    private void closeChannel( boolean readSide, boolean fin, TaskContext c ) {
        if( readSide ) {
            if (!readOpen) {
                if (log.isDebugEnabled()) {
                    log.debug( "rclose,fnotopen" );
                }
                return; // not open
            }
            if (this.readStream != null) {
                // The stream is released before the channel is finished or closed.
                this.readStream.release();
                this.readStream = null;
                try {
                    if (fin){
                        this.readChannel.finishRead();
                        // Only a second connection is quit; the default one stays logged in for
                        // later operations.
                        if (this.readChannel != this.defaultChannel) {
                            this.readChannel.quit();
                        }
                    }
                    else {
                        this.readChannel.close();
                    }
                }
                catch(Exception ex) {
                    if (log.isErrorEnabled()) {
                        log.error("problem closing file.", ex);
                    }
                    // Fallback close. Its own failure is swallowed, so the channel field and flag
                    // below are still cleared.
                    try {
                        this.readChannel.close();
                    }
                    catch(Exception iex) {
                    }
                }
            } else if (this.readChannel != null && this.readChannel != this.defaultChannel) {
                this.readChannel.close(); // a second connection whose file did not open
            }
            this.readChannel = null;
            readOpen = false;
        } else {
            if (!writeOpen) {
                if (log.isDebugEnabled()) {
                    log.debug( "wclose,fnotopen" );
                }
                return; // not open
            }
            if (this.writeStream != null) {
                this.writeStream.release();
                this.writeStream = null;
                try {
                    if (fin){
                        this.writeChannel.finishWrite();
                        if (this.writeChannel != this.defaultChannel) {
                            this.writeChannel.quit();
                        }
                    }
                    else {
                        this.writeChannel.close();
                    }
                }
                catch(Exception ex) {
                    if (log.isErrorEnabled()) {
                        log.error("problem closing file.", ex);
                    }
                    try {
                        this.writeChannel.close();
                    }
                    catch(Exception iex) {
                    }
                }
            } else if (this.writeChannel != null && this.writeChannel != this.defaultChannel) {
                this.writeChannel.close(); // a second connection whose file did not open
            }
            this.writeChannel = null;
            writeOpen = false;
        }
        
    }

    /**
     * Releases the write side without finishing: the write channel is closed, even when it is the
     * default channel.
     */
    public void abortWrite(TaskContext c) {
        closeChannel( false, false, c );
    }

    /**
     * Closes the stream's output first and ignores any error there, so the channel below is
     * finished or closed in every case.
     */
    public void closeWrite(TaskContext c) throws RemoteFsException {
        try {
            if( this.writeStream != null ) {
                OutputStream out = this.writeStream.getOutputStream();
                if( out != null ) { out.close(); }
            }
        }
        catch(Throwable e) {
            // ignored
        }
        this.closeChannel( false, true, c );
    }

    /**
     * Connects the channel with the address and password from the settings and the resolved user,
     * then stores that user. It reads the server features, settles the list type and marks this
     * file system connected. It returns a root directory built from the default channel's working
     * directory, even when the channel being set up is a second connection.
     */
    private final RemoteFile initChannel( FtpChannel channel, TaskContext c ) throws RemoteFsException {
        String address = this.getSettings().get( ConnectionSettings.ADDRESS );
        String user = RemoteFileSystem.resolveUser( this.getSettings(), c );
        String pass = this.getSettings().get( ConnectionSettings.PASSWORD );
        try {
            
            channel.connect(address, user, pass, c );
            RemoteFileSystem.storeUser( this.getSettings(), user );
            String features = channel.getFeatures();
            // check the features reported by the server:
            try {
                if( features != null ) {
                    // Lowercasing lets the checks below match feature names in any case.
                    features = features.toLowerCase();
                    if( log.isInfoEnabled() ) {
                        log.info( features );
                    }
                    // The leading space requires whitespace before the name, so a name glued to
                    // other text does not match.
                    if( features.indexOf(" mlst") >= 0 ) {
                        this.mlstSupported = true;
                    }
                    if( features.indexOf(" mdtm") >= 0 ) {
                        this.mdtmSupported = true;
                    }
                    if( features.indexOf( " size" ) >= 0 ) {
                        this.sizeSupported = true;
                    }
                }
            }
            catch(Exception ex) {
                // ignore
            }
            if( this.mlstSupported ) {
                // mlst is an aggressive listtype, lets check, whether this implementation
                // really provides the modify;size;type; mlsx-data:
                try {
                    // Probes only when the feature reply lacks one of type*, modify* or size*. If
                    // all three are listed, MLST is kept without a probe, and any error during the
                    // probe turns MLST off.
                    if( features != null
                            && ( features.indexOf("type*") < 0
                            || features.indexOf("modify*") < 0
                            || features.indexOf("size*") < 0 ) ) {
                        channel.sendCommand( "MLST modify;size;type;", false );
                        boolean ok = true;
                        String mlstResponse = channel.readReply();
                        mlstResponse = mlstResponse.toLowerCase();
                        if (log.isDebugEnabled()) {
                            log.debug( "reply " + mlstResponse );
                        }
                        // The reply must mention all three facts; a reply missing any one of them
                        // disables MLST.
                        if( mlstResponse.indexOf("type") < 0
                                || mlstResponse.indexOf("modify") < 0
                                || mlstResponse.indexOf("size") < 0 ) {
                            // no luck with mlst...
                            ok = false;
                        }
                        if( !ok ) {
                            this.mlstSupported = false;
                        }
                    }
                }
                catch(Exception ex2) {
                    this.mlstSupported = false;
                }
            }
            // list type of server can be set in attributes.
            String listType = this.getSettings().get( ConnectionSettings.LIST_TYPE );
            if( listType.equals("UNIX")) {
                this.listType = 1;
            } else if( listType.equals("WINDOWS")) {
                this.listType = 0;
            } else if( listType.equals("MLSX")) {
                this.listType = 6;
            } else {
                this.listType = -1;
            }
            // With no fixed setting, MLSx is chosen whenever MLST survived the checks above;
            // otherwise the channel detects the format.
            if (this.listType == -1) {
                if (this.mlstSupported) {
                    // if we can MLST, we will use it.
                    this.listType = 6;
                }
                else {
                    this.listType = channel.detectListType();
                }
            }
            channel.setListType( this.listType );
            if( log.isDebugEnabled() ) {
                log.debug( "listtype: " + this.listType );
                log.debug( "mlsx: " + this.mlstSupported );
                log.debug( "mdtm: " + this.mdtmSupported );
                log.debug( "size: " + this.sizeSupported );
            }
            // connected.
            super.setConnected(true);
            // The same root as getRoot builds when already connected: the working directory, typed
            // 0, with info marked loaded.
            RemoteFile root = this.createFile( null, this.defaultChannel.getWorkingDirectory() );
            root.setType(0);
            root.setInfoLoaded( true );
            return root;
        }
        catch(RemoteFsException ftpx ) {
            // RemoteFsException passes through unchanged; any other failure is wrapped with
            // message 242.
            throw ftpx;
        }
        catch(Exception ex ) {
            throw new RemoteFsException( MessageTable.getInstance().get(242), ex );
        }
    }

    /**
     * Builds an unconnected channel from the settings. Each flag is on only when its setting is
     * exactly "1".
     */
    private final FtpChannel createChannel() {
        boolean defaultEncoding = super.getSettings().get(ConnectionSettings.DEFAULT_ENCODING).equals("1");
        boolean utf8 = super.getSettings().get(ConnectionSettings.UTF8).equals("1");
        boolean maxpts = super.getSettings().get(ConnectionSettings.MAX_PTS).equals("1");
        boolean nocrowd = super.getSettings().get(ConnectionSettings.NO_CROWD).equals("1");
        FtpChannel channel = new FtpChannel( maxpts, this );
        channel.setUtf8( utf8 );
        // nocrowd takes effect only when the default encoding option is on.
        if( defaultEncoding ) {
            channel.setEncodingOptions( true, nocrowd );
        }
        return channel;
    }

    /**
     * When already connected, only builds the root. Otherwise it initialises the default channel,
     * and on failure disconnects every channel before rethrowing with message 242. Errors that are
     * not RemoteFsException are marked severe.
     */
    public RemoteFile getRoot(TaskContext c) throws RemoteFsException {
        if( super.isConnected() ) {
            RemoteFile root = this.createFile(null, this.defaultChannel.getWorkingDirectory() );
            root.setType(0);
            root.setInfoLoaded(true);
            return root;
        }
        else {
            try {
                return this.initChannel( this.defaultChannel, c );
            }
            catch(RemoteFsException ftpex) { 
                this.disconnect();
                throw new RemoteFsException( MessageTable.getInstance().get(242), ftpex, ftpex.isSevere() );
            }
            catch(Exception ex) {
                this.disconnect();
                throw new RemoteFsException( MessageTable.getInstance().get(242), ex, true );
            }
        }
    }

    /**
     * Follows up to three link levels from f's target, loading each target's info on the default
     * channel. When it reaches a target that is not a link (type 2), it copies that target's
     * length to f. For example, f to a (link) to b (file): the first pass loads a and moves on,
     * and the second loads b and takes its length. An error or a longer chain clears f's link
     * target instead of throwing.
     */
    public void resolveLink(RemoteFile f, TaskContext c) throws RemoteFsException {
        RemoteFile target = f.getLinkTarget();
        if( target==null ) return; // no link
        if (log.isDebugEnabled()) {
            log.debug( "checking link target: " + target );
        }
        int cnt = 3;
        try {
            while( cnt>0 ) {
                cnt--;
                defaultChannel.loadInfo( target, this.mlstSupported, this.mdtmSupported, this.sizeSupported, c );
                target.setInfoLoaded( true );
                if( target.getType() != 2 ) { // not a link
                    // take over the target's length
                    f.setLength( target.getLength() );
                    return;
                } else {
                    target = target.getLinkTarget();
                }
            }
        }
        catch(Exception ex) {
            log.error( "problem resolving links: " + f, ex);
            f.setLinkTarget( null );
            return;
        }
        log.warn( "too many link levels: " + f );
        f.setLinkTarget( null );   
    }

    /**
     * Creates the directory on the default channel; failures are wrapped with message 243, and
     * only non-FTP errors are marked severe.
     */
    public void createDirectory(RemoteFile file, TaskContext c) throws RemoteFsException {
        try {
            defaultChannel.makeDirectory( file.toString() );
        }
        catch(RemoteFsException ftpex) {
            throw new RemoteFsException( MessageTable.getInstance().get(243), ftpex, ftpex.isSevere() );
        }
        catch(Exception e) {
            throw new RemoteFsException( MessageTable.getInstance().get(243), e, true );
        }
    }
    
    public void setAttribute(RemoteFile file, TaskContext c) throws RemoteFsException {
        throw new RuntimeException("not supported");
    }
    
    /**
     * Quits the default channel and any second connections and clears the channel fields, then
     * also runs disconnect. Each step only logs its error, so the later steps still run.
     */
    public void resetChannels() {
        super.setConnected(false);
        try {
            if( this.defaultChannel != null ) {
                this.defaultChannel.quit();
            }
        } catch( Exception sex ) {
            if (log.isDebugEnabled()) {
                log.debugError("disconnect issue", sex );
            }
        }
        try {
            if( this.readChannel != null && this.readChannel != this.defaultChannel ) {
                this.readChannel.quit();
            }
            this.readChannel = null;
        } catch( Exception sex ) {
            if (log.isDebugEnabled()) {
                log.debugError("disconnect issue", sex );
            }
        }
        try {
            if( this.writeChannel != null && this.writeChannel != this.defaultChannel ) {
                this.writeChannel.quit();
                
            }
            this.writeChannel = null;
        } catch( Exception sex ) {
            if (log.isDebugEnabled()) {
                log.debugError("disconnect issue", sex );
            }
        }
        this.disconnect();
    }
    
    /**
     * Marks this file system disconnected and closes the default, write and read channels. Each
     * close has its own guard, so one failure does not stop the others.
     */
    public void disconnect() {
        super.setConnected(false);
        try {
            if( this.defaultChannel != null ) {
                this.defaultChannel.close();
            }
        } catch( Exception sex ) {
            if (log.isDebugEnabled()) {
                log.debugError("disconnect issue", sex );
            }
        }
        try {
            if( this.writeChannel != null ) {
                this.writeChannel.close();
            }
            this.writeChannel = null;
        } catch( Exception sex ) {
            if (log.isDebugEnabled()) {
                log.debugError("disconnect issue", sex );
            }
        }
        try {
            if( this.readChannel != null ) {
                this.readChannel.close();
            }
            this.readChannel = null;
        } catch( Exception sex ) {
            if (log.isDebugEnabled()) {
                log.debugError("disconnect issue", sex );
            }
        }
    }

    /**
     * Any failure, including a RemoteFsException, is reported as not existing rather than thrown.
     */
    public boolean exists(RemoteFile file, TaskContext c) throws RemoteFsException {
        try {
            return defaultChannel.exists( file, this.mlstSupported, this.mdtmSupported, c );
        }
        catch( Exception sex ) {
            if (log.isDebugEnabled()) {
                log.debugError("not exists!", sex );
            }
            return false;
        }
    }
    
    /**
     * Loads the file's info on the default channel, using whichever of MLST, MDTM and SIZE were
     * found, and marks it loaded. Failures become message 240.
     */
    public void fillFileInfo(RemoteFile file, TaskContext c) throws RemoteFsException {
        try {
            defaultChannel.loadInfo( file, this.mlstSupported, this.mdtmSupported, this.sizeSupported, c );
            file.setInfoLoaded(true);
        }
        catch( RemoteFsException ex ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 240 ), ex, ex.isSevere() );
        }
        catch( Exception ex ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 240 ), ex, true );
        }
    }

    /**
     * Always fails with message 192; no copy is made.
     */
    public void copyFile(RemoteFile source, RemoteFile target, TaskContext c ) throws RemoteFsException {
        throw new RemoteFsException( MessageTable.getInstance().get( 192 ), "not supported" );
    }

    /**
     * Always fails with message 192; no move is made.
     */
    public void moveFile(RemoteFile source, RemoteFile target, TaskContext c) throws RemoteFsException {
        throw new RemoteFsException( MessageTable.getInstance().get( 192 ), "not supported" );
    }

    /**
     * Lists on the default channel between two resetChannelsTo(-1) calls, and the call in finally
     * runs even on failure. Without MLSx, fileinfo triggers SIZE and MDTM queries (when supported)
     * for each regular file, checking cancel and pause before each file. With MLSx, every entry is
     * marked loaded at once.
     */
    public RemoteFile[] listFiles(RemoteFile directory, boolean fileinfo, TaskContext c) throws RemoteFsException {
        try {
            try {
                this.resetChannelsTo( -1, c );
                RemoteFile[] files = defaultChannel.list( directory, c );
                if( this.listType != 6 && fileinfo ) {
                    // Progress counts 10 steps ahead of the entries: with 5 entries it reports 10
                    // of 15 at the start, then 10 to 14 as each entry is done.
                    reportProgress( 0, files.length + 10, 10, c );
                    for( int i=0; i<files.length; i++ ) {
                        if( files[i].isFile() ) {
                            c.checkCancel();
                            c.checkPause();
                            if( this.sizeSupported ) {
                                defaultChannel.loadSize( files[i] );
                            }
                            if( this.mdtmSupported ) {
                                defaultChannel.loadModifiedTime( files[i] );
                            }
                            files[i].setInfoLoaded( true );  // mark as "read"
                        }
                        reportProgress( 0, files.length + 10, i+10, c );
                    }
                }
                else if( this.listType == 6 ) {
                    // set infoloaded to true for all elements
                    for( int i=0; i<files.length; i++ ) {
                        files[i].setInfoLoaded( true );
                    }
                }
                return files;
            }
            catch( RemoteFsException ex1 ) {
                throw new RemoteFsException( MessageTable.getInstance().get( 244 ), ex1, ex1.isSevere() );
            }
            catch( Exception ex2 ) {
                throw new RemoteFsException( MessageTable.getInstance().get( 244 ), ex2, true );
            }
        }
        finally {
            this.resetChannelsTo( -1, c );
        }
    }

    /**
     * Touches the new name and ignores any error, then lets checkFileInfo decide. If nf is no
     * longer marked new afterwards, the name already existed and creation fails with message 185,
     * not severe.
     */
    public RemoteFile createNewFile(RemoteFile file, String toFileName, TaskContext c) throws RemoteFsException {
        try {
            RemoteFile nf = this.createFile(file, toFileName);
            nf.setType(0);
            nf.setInfoLoaded(true); // info is loaded
            try {
                defaultChannel.touch( nf ); // try to touch
            } catch( Exception cex) {
                // ignored, checked below
            }
            this.checkFileInfo( nf, c );
            if( !nf.isNew() )
                throw new RemoteFsException( MessageTable.getInstance().get( 185 ), "File exists! " + nf.toString(), false );
            return nf;
        }
        catch( RemoteFsException ox ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 185 ), ox, ox.isSevere() );
        }
        catch( Exception x ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 185 ), x, true );
        }
    }

    /**
     * Claims the default channel unless a write holds a channel; in that case it builds and
     * connects a second connection. readOpen is set before connecting, so closeChannel can later
     * release a connection whose setup failed. A link is read through its target, and a link
     * without a target fails with message 239. The stream starts at pointer.
     */
    public void openForRead(RemoteFile file, long pointer, TaskContext c) throws RemoteFsException {
        // Only one read may be open at a time.
        if( this.readChannel != null )
            throw new RemoteFsException( MessageTable.getInstance().get( 192 ), "Read file already open", false );
        try {
            // check if we have a second channel here    
            if( this.writeChannel == null ) {
                // no write channel->use default one
                this.readChannel = this.defaultChannel;
                if (log.isDebugEnabled()) {
                    log.debug( "(read)using default connection" );
                }
                this.readOpen = true;
            } else {
                // setup readchannel:
                if (log.isDebugEnabled()) {
                    log.debug( "(read)setting up second connection" );
                }
                this.readChannel = this.createChannel();
                this.readOpen = true;
                this.initChannel( this.readChannel, c );
            }
            this.checkFileInfo( file, c ); // check file
            if( file.isLink() && file.getLinkTarget() == null )
                throw new RemoteFsException( MessageTable.getInstance().get( 239 ), " Link target not found." );
            if( file.isLink() )
                file = file.getLinkTarget(); // use link target
            this.readStream = this.readChannel.openRead( file, pointer, c );
        }
        catch( RemoteFsException ioe ) {
            this.onOpen( c );
            throw new RemoteFsException( MessageTable.getInstance().get( 186 ), ioe, ioe.isSevere() );
        }
        catch( Exception e ) {
            this.onOpen( c );
            throw new RemoteFsException( MessageTable.getInstance().get( 186 ), e, true );
        }
    }

    /**
     * Claims the default channel unless a read holds a channel; in that case it builds and
     * connects a second connection. On any failure abortWrite closes the claimed channel, even the
     * default one, before the error is rethrown with message 187.
     */
    public void openForWrite(RemoteFile file, boolean overwrite, boolean append,
            TaskContext c, long timeout, boolean emptyDir) throws RemoteFsException {
        if( this.writeChannel != null )
            throw new RemoteFsException( MessageTable.getInstance().get( 192 ), "Write file already open", false );
        try {
            // check if we have a second channel here    
            if( this.readChannel == null ) {
                // no read channel, use the default one.
                this.writeChannel = this.defaultChannel;
                if (log.isDebugEnabled()) {
                    log.debug( "(write)using default connection" );
                }
                this.writeOpen = true;
            } else {
                // read channel in use, setting up new connection
                if (log.isDebugEnabled()) {
                    log.debug( "(write)setting up second connection!" );
                }
                this.writeChannel = this.createChannel();
                this.writeOpen = true;
                this.initChannel( this.writeChannel, c );
            }
            // get info about file versus server
            if( append && !file.isInfoLoaded() && this.exists(file, c) ) {
                this.fillFileInfo( file, c );
            }
            // Example: appending to a file of length 4096 opens the write at 4096, while a plain
            // write always starts at 0.
            long pos = append ? file.getLength() : 0;
            this.writeStream = this.writeChannel.openWrite( file, pos, c );
        } catch( RemoteFsException ex ) {
            // abort on failure
            this.abortWrite(c);
            throw new RemoteFsException( MessageTable.getInstance().get( 187 ), ex, ex.isSevere() );
        }
        catch( Exception e ) {
            // abort on failure
            this.abortWrite(c);
            throw new RemoteFsException( MessageTable.getInstance().get( 187 ), e, true );
        }
    }

    /**
     * Returns what the input stream's read returns, so -1 marks the end of the data. With no open
     * read stream it fails with message 188, wrapped in 172.
     */
    public int readData(byte data[], int size, TaskContext c) throws RemoteFsException {
        try {
            if( this.readStream == null )
                throw new RemoteFsException( MessageTable.getInstance().get( 188 ) );
            InputStream in = this.readStream.getInputStream();
            return in.read( data, 0, size );
            
        }
        catch( RemoteFsException ix ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 172 ), ix, ix.isSevere() );
        }
        catch( Exception x ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 172 ), x, true );
        }
    }

    /**
     * Builds the target path by copying the file and changing only its name and keeping its type,
     * then renames on the default channel.
     */
    public void renameFile(RemoteFile file, String newName, TaskContext c) throws RemoteFsException {
        try {
            RemoteFile target = file.copy();
            target.setName(newName);
            target.setType(file.getType());
            defaultChannel.rename( file.toString(), target.toString() );
        }
        catch(RemoteFsException ex ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 189 ), ex, ex.isSevere() );
        }
        catch(Exception e ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 189 ), e, true );
        }
    }

    /**
     * Deletes on the default channel; failures become message 190.
     */
    public void deleteFile(RemoteFile file, TaskContext c) throws RemoteFsException {
        try { 
            defaultChannel.delete( file );
        }
        catch(RemoteFsException ex ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 190 ), ex, ex.isSevere() );
        }
        catch(Exception e ) { 
            throw new RemoteFsException( MessageTable.getInstance().get( 190 ), e, true );
        }      
    }

    /**
     * Names are compared without regard to case.
     */
    public boolean isCaseSensitive() {
        return false;
    }

    /**
     * Appending is not offered by this file system.
     */
    public boolean supportsAppend() {
        return false;
    }

    /**
     * Truncation is not offered by this file system.
     */
    public boolean supportsTruncate() {
        return false;
    }

    /**
     * A holding stream is switched to holding for the write and back afterwards instead of being
     * flushed; any other stream is flushed after every call. A failure that is not a
     * RemoteFsException is reported as not severe, unlike the other operations here.
     */
    public void writeData( byte[] data, int size, TaskContext c ) throws RemoteFsException {
        try {
            if( this.writeStream == null )
                throw new RemoteFsException( MessageTable.getInstance().get( 188 ) );
            OutputStream out = this.writeStream.getOutputStream();
            if( out instanceof HoldableOutputStream ) {
                ((HoldableOutputStream)out).setHolding(true);
            }
            out.write( data, 0, size );
            if( out instanceof HoldableOutputStream ) {
                ((HoldableOutputStream)out).setHolding(false);
            }
            else {
                out.flush();
            }
        }
        catch( RemoteFsException xe ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 173 ), xe, xe.isSevere() );
        }
        catch( Exception xe ) {
            throw new RemoteFsException( MessageTable.getInstance().get( 173 ), xe, false );
        }
    }
}
