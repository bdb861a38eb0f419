/**
 * The header of an SFTP reply: length is the packet length less its type and id (5 bytes).
 */
class ReplyHeader {
    int length;
    int type;
    int id;

    ReplyHeader(SftpClient owner) {
    }
}
