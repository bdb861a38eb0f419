/*
 * Streams a remote file handle as an InputStream, sending one read request per call at a moving
 * file offset and parsing the reply through the owner's shared buffer and input. When a data reply
 * carries more than the caller asked for, the rest goes into chunkBuffer, and later reads serve it
 * before any new request is sent. A status reply with code 1 ends the stream and closes the
 * handle. Every protocol step goes through static SftpClient helpers on the owner, so the owner's
 * buffer and input are state shared with other users of that client.
 */
import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream {
    /**
     * Bytes at the front of chunkBuffer still owed to callers; while a reply is parsed it briefly
     * holds the payload length instead.
     */
    int bufferedBytes;
    /**
     * File position for the next request, moved past a whole data payload as soon as it arrives,
     * not only past what the caller took.
     */
    long offset;
    /**
     * Set by close, after which every read returns -1.
     */
    boolean eof;
    byte[] oneByte;
    // bytes of the last reply not yet returned
    byte[] chunkBuffer;
    /**
     * One header object, passed to readHeader each time and replaced by what it returns.
     */
    ReplyHeader frame;
    private final long startOffset;
    private final byte[] handle;
    private final SftpClient owner;

    ChunkedInputStream(SftpClient _owner, long _startOffset, byte[] _handle) {
        owner = _owner;
        startOffset = _startOffset;
        handle = _handle;
        offset = startOffset;
        eof = false;
        bufferedBytes = 0;
        oneByte = new byte[1];
        chunkBuffer = new byte[1024];
        // reply header
        frame = new ReplyHeader(owner);
    }

    /**
     * Goes through the bulk read and masks the byte, so a data byte 0xFF comes back as 255 and not
     * as the -1 end marker.
     */
    public int read() throws IOException {
        if (eof) {
            return -1;
        }
        if ( read(oneByte, 0, 1) == -1 ) {
            return -1;
        }
        else {
            return oneByte[0] & 0xFF;
        }
    }

    public int read(byte[] readBuffer) throws IOException {
        if (eof) {
            return -1;
        }
        return read(readBuffer, 0, readBuffer.length);
    }

    /**
     * Serves buffered bytes first. It sends a new request only when nothing is buffered, and then
     * asks for at most the shared buffer size minus 13, and at most 1024 in mode 0.
     */
    public int read(byte readBuffer[], int offset, int len) throws IOException {
        if (eof) {
            return -1;
        }
        if (readBuffer == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || len < 0 || ((offset + len) > readBuffer.length)) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        // Example: 300 buffered and len 100 copies 100 bytes out, shifts the other 200 to index 0,
        // leaves bufferedBytes 200 and returns 100.
        if ( bufferedBytes > 0 ) {
            int size = bufferedBytes > len ? len : bufferedBytes;
            System.arraycopy( chunkBuffer, 0, readBuffer, offset, size );
            if ( size != bufferedBytes ) {
                System.arraycopy( chunkBuffer, size, chunkBuffer, 0,
                        bufferedBytes - size );
            }
            bufferedBytes -= size;
            return size;
        }
        if ( (SftpClient.getBuffer(owner).data.length - 13) < len ) {
            len = SftpClient.getBuffer(owner).data.length - 13;
        }
        // in mode 0, at max 1KB per request
        if ( SftpClient.getMode(owner) == 0 && len > 1024 ) len = 1024;
        // send read request
        try {
            SftpClient.sendRead( owner, handle, this.offset, len );
        }
        catch(Exception e) {
            throw new IOException("error");
        }
        // read reply header
        frame = SftpClient.readHeader( owner, SftpClient.getBuffer(owner), frame );
        // For a data reply this length still includes the 4-byte length field that is read and
        // subtracted below.
        bufferedBytes = frame.length;
        int frameType = frame.type;
        // Only 101 (status) and 103 (data) are accepted; any other reply type fails.
        if ( frameType != 101 && frameType != 103 ) {
            throw new IOException("error");
        } else if ( frameType == 101 ) { // status reply
            SftpClient.fillBuffer( owner, SftpClient.getBuffer(owner), bufferedBytes );
            // Status code from the reply; 1 means end of file, and any other code fails.
            int rs = SftpClient.getBuffer(owner).getInt();
            bufferedBytes = 0;
            if (rs == 1) { // end of file
                close();
                return -1;
            }
            else {
                throw new IOException("error");
            }
        } else { // data reply 103
            SftpClient.getBuffer(owner).rewind();
            SftpClient.fillBytes( owner, SftpClient.getBuffer(owner).data, 0, 4 );
            int dataLength = SftpClient.getBuffer(owner).getInt();
            bufferedBytes -= 4;
            // The offset moves past the whole payload now, because the part not handed to the
            // caller is buffered locally and not requested again.
            this.offset += bufferedBytes;
            // A length field that is not positive makes this call return 0.
            if( dataLength > 0 ) {
                // read data here...
                int howMuch = bufferedBytes;
                if( howMuch > len ) howMuch = len;
                // Fewer than howMuch bytes may arrive. Whatever is not delivered stays counted in
                // bufferedBytes and is read into chunkBuffer below; if the input ends first, only
                // the bytes that arrived stay counted.
                int readm = SftpClient.getInput(owner).read( readBuffer, offset, howMuch );
                if( readm < 0 ) { bufferedBytes = 0; return -1; }
                bufferedBytes -= readm;
                // now read the rest:
                if( bufferedBytes > 0 ) {
                    if( chunkBuffer.length < bufferedBytes )
                        chunkBuffer = new byte[ bufferedBytes ];
                    int pos = 0, k = 0;
                    int remaining = bufferedBytes;
                    while( remaining > 0 ) {
                        k = SftpClient.getInput(owner).read( chunkBuffer, pos, remaining );
                        if( k <= 0 ) {
                            bufferedBytes = pos;
                            return readm;
                        }
                        pos += k;
                        remaining -= k;
                    }
                }
                return readm;
            }
            else
                return 0;
        }
    }

    /**
     * Sets eof before closing the handle, so a second close, including the one that end of file
     * triggers, returns at once. Any failure in closing becomes an IOException.
     */
    public void close() throws IOException {
        if ( eof ) return;
        eof = true;
        try {
            SftpClient.closeHandle( owner, handle, frame );
        }
        catch( Exception e) {
            throw new IOException("error");
        }
    }
}
