// Stand-in for the host platform's event asking plug-ins for the fields to load.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    /** The live list of field keys to load; plug-ins add to it. */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
