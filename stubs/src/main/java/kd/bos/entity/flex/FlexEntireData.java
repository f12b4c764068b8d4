// Stand-in for the host platform's values of a flex (assistant dimension) field: one value per flex property.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntireData {
    private List<FlexData> flexDatas = new ArrayList<>();

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    /** The value of one flex property. */
    public static class FlexData {
        private final String propId;
        private final Object value;

        public FlexData(String propId, Object value) {
            this.propId = propId;
            this.value = value;
        }

        public String getPropId() {
            return propId;
        }

        public Object getValue() {
            return value;
        }
    }
}
