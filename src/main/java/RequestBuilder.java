import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for request builders
 */
public interface RequestBuilder {
    /**
     * Execute the created request.
     * @throws java.io.IOException Throws when a problem occurs
     * @throws java.lang.IllegalArgumentException An invalid argument was used
     * @throws java.lang.IllegalStateException A required arument was not set
     */
    public void execute() throws IOException, IllegalArgumentException, IllegalStateException;
    
    /**
     * Writes the body data of the request.
     * @param contentType the content type of the data
     * @param out the output stream that this method write its body data
     * @throws java.io.IOException Throws when a problem occurs
     * @throws java.lang.IllegalArgumentException An invalid argument was used
     * @throws java.lang.IllegalStateException A required arument was not set
     */
    public void writeBody(OutputStream out, String contentType) throws IOException, IllegalArgumentException, IllegalStateException;
    
    /**
     * Sets the value of the parameter with the specified key.
     * @param key the key of the parameter.
     * @param value the value of the parameter.
     * @throws java.io.IOException Throws when a problem occurs
     * @throws java.lang.IllegalArgumentException An invalid argument was used
     * @throws java.lang.IllegalStateException A required arument was not set
     */
    public void setParam(String key, String value) throws IOException, IllegalArgumentException, IllegalStateException;
    
    /**
     * Sets the value of the parameter with the specified key.
     * @param key the key of the parameter.
     * @param value the value of the parameter.
     * @throws java.io.IOException Throws when a problem occurs
     * @throws java.lang.IllegalArgumentException An invalid argument was used
     * @throws java.lang.IllegalStateException A required arument was not set
     */
    public void setBooleanParam(String key, Boolean value) throws IOException, IllegalArgumentException, IllegalStateException;
    
    /**
     * Setting the value of the parameter with the specified key.
     * @param key the key of the parameter.
     * @param value the value of the parameter.
     * @return this RequestBuilder instance.
     * @throws java.io.IOException Throws when a problem occurs
     * @throws java.lang.IllegalArgumentException An invalid argument was used
     * @throws java.lang.IllegalStateException A required arument was not set
     */
    public RequestBuilder withParam(String key, String value) throws IOException, IllegalArgumentException, IllegalStateException;
    
    /**
     * Setting header with key and value.
     * @param key the header's key
     * @param value the header's value
     * @return this RequestBuilder instance.
     * @throws java.io.IOException Throws when a problem occurs
     * @throws java.lang.IllegalArgumentException An invalid argument was used
     * @throws java.lang.IllegalStateException A required arument was not set
     */
    public RequestBuilder withHeader(String key, String value) throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * Finish the streaming
     * @throws java.io.IOException Throws when a problem occurs
     */
    public void finish() throws IOException;

}
