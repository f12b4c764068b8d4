// Stand-in for the host platform's data entity serializer: data entities to text (Base64 of Java serialization)
// and back, for passing them to another form.
package kd.bos.servicehelper.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        return SerializationUtils.serializeToBase64(dataEntities);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        return (Object[]) SerializationUtils.deSerializeFromBase64(text);
    }
}
