/*
 * Spring HTTP message converter for the media type application/xx-kd-serialization with UTF-8. It
 * passes request and response bodies to KdCodec. Because supports accepts every class, Spring
 * chooses this converter by media type alone. Read failures come up unwrapped from KdCodec, while
 * write failures become HttpMessageNotWritableException.
 */
package kd.bos.service.rpc.serialization;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class KdSerializationConverter  extends AbstractHttpMessageConverter<Serializable> {
    private static Log logger = LogFactory.getLog(KdSerializationConverter.class);
    public KdSerializationConverter() {
        super(new MediaType("application", "xx-kd-serialization", Charset.forName("UTF-8")));
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Returns true for every class, so AbstractHttpMessageConverter's media-type check is the
        // only filter.
        return true;
    }

    @Override
    protected Serializable readInternal(Class<? extends Serializable> clazz, HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        // KdCodec.read closes the body stream. A result that does not implement Serializable fails
        // this cast with ClassCastException.
        return (Serializable) KdCodec.read(inputMessage.getBody());
    }

    @Override
    protected void writeInternal(Serializable t, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        try{
            KdCodec.write(outputMessage.getBody(), t);
        }catch (Throwable e){
            logger.error("feginservice write error", e);
            throw new HttpMessageNotWritableException("feginservice write error", e);
        }
    }

}
