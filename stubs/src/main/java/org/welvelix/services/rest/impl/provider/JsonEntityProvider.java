// Stand-in for the platform REST engine's JSON entity provider: JSON bodies read into maps, answers written from maps and beans.
package org.welvelix.services.rest.impl.provider;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a JSON object into a body type that is a Map with a public no-argument constructor;
 * writes any answer but text, bytes and streams as JSON.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JsonEntityProvider implements MessageBodyReader<Map<String, Object>>, MessageBodyWriter<Object> {

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return Map.class.isAssignableFrom(type);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> readFrom(Class<Map<String, Object>> type,
                                      Type genericType,
                                      Annotation[] annotations,
                                      MediaType mediaType,
                                      MultivaluedMap<String, String> httpHeaders,
                                      InputStream entityStream) {
    try {
      Map<String, Object> body = (Map<String, Object>) type.getDeclaredConstructor().newInstance();
      body.putAll(new JSONObject(new JSONTokener(entityStream)).toMap());
      return body;
    } catch (JSONException e) {
      throw new javax.ws.rs.BadRequestException(e.getMessage(), e);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return !CharSequence.class.isAssignableFrom(type) && type != byte[].class && !InputStream.class.isAssignableFrom(type)
        && !StreamingOutput.class.isAssignableFrom(type);
  }

  @Override
  public void writeTo(Object entity,
                      Class<?> type,
                      Type genericType,
                      Annotation[] annotations,
                      MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders,
                      OutputStream entityStream) throws java.io.IOException {
    entityStream.write(String.valueOf(JSONObject.wrap(entity)).getBytes(StandardCharsets.UTF_8));
  }
}
