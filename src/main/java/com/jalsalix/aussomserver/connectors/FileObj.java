package com.jalsalix.aussomserver.connectors;

import com.jalsalix.aussomserver.Util;
import com.jalsalix.aussomserver.api.ServerEngineInt;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;

/**
 * Script-facing file access of an app (file.aus). Names resolve through the app engine's
 * resolveAppFilePath: reads under app_data or "public:", writes under app_data only.
 */
public class FileObj {

    public ZenvenexType read(Environment env, ArrayList<ZenvenexType> args) throws Exception {
        String path = ((ServerEngineInt) env.getEngine()).resolveAppFilePath(args.get(0).getValueString(), false);
        return new ZenvenexString(Util.readFile(path));
    }

    /**
     * Args: file name, content, and an optional append flag.
     */
    public ZenvenexType write(Environment env, ArrayList<ZenvenexType> args) throws Exception {
        String path = ((ServerEngineInt) env.getEngine()).resolveAppFilePath(args.get(0).getValueString(), true);
        boolean append = args.size() > 2 && args.get(2) instanceof ZenvenexBool b && b.getValue();
        com.zenvenex.Util.write(path, args.get(1).getValueString(), append);
        return new ZenvenexBool(true);
    }
}
