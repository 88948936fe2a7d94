/*
 * Reads a classpath resource through a DataInputStream: the constructor opens it, callers then
 * read single bytes or one UTF-8 string, and finally call close. readString skips three bytes and
 * decodes everything up to the end of the stream, so it should be the last read.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceReader
{

    public ResourceReader(String s)
    {
        reader = null;
        stream = null;
        stream = getClass().getResourceAsStream(s);
        reader = new DataInputStream(stream);
    }

    public final void close()
        throws Exception
    {
        reader.close();
    }

    public final byte readByte()
        throws Exception
    {
        return reader.readByte();
    }

    public final String readString()
        throws Exception
    {
        byte abyte0[] = readPayload();
        String s = new String(abyte0, "UTF-8");
        return s;
    }

    private byte[] readPayload()
        throws Exception
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte abyte0[] = new byte[256];
        // skip the three-byte header
        reader.read();
        reader.read();
        reader.read();
        int k;
        // Copies the input in chunks of up to 256 bytes until read returns -1; if nothing is left,
        // the result is an empty array, which decodes to an empty string.
        while((k = reader.read(abyte0)) != -1) 
            bytearrayoutputstream.write(abyte0, 0, k);
        return bytearrayoutputstream.toByteArray();
    }

    private DataInputStream reader;
    private InputStream stream;
}
