package com.gizwits.opensource.appkit.CommonModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Gizwits app kit's GosDeploy (not a served artifact): the cloud product keys,
 * none now that the app has no cloud devices.
 */
public class GosDeploy {
    public static List<String> setProductKeyList() {
        return new ArrayList<>();
    }
}
