package brilatra.control;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Controls the config file.
 * 
 */
public final class KamiConfig {

    private File fFile = null;

    /**
     * Standard contructor. config.cfg is looked up in the working folder,
     * then in ./dist, then in the parent folder.
     *
     */
    public KamiConfig() {
        // Lookup order is the working folder, then ./dist, then the parent folder; the last path
        // is kept even if it does not exist.
        fFile = new File("config.cfg");

        if (!fFile.exists()) {
            fFile = new File("./dist/config.cfg");
            if (!fFile.exists()) {
                fFile = new File("../config.cfg");
            }
        }
    }

    /**
     * You can change the config filename.
     *
     * @param file
     */
    public KamiConfig(String file) {
        fFile = new File(file);

        if (!fFile.exists()) {
            fFile = new File("./dist/"+file);
            if (!fFile.exists()) {
                fFile = new File("../"+file);
            }
        }
    }

    /**
     * Reads the config and fills the given hashmap.
     *
     * @param hm
     */
    public final void readConfig(HashMap hm) {
        Scanner scanner = null;
        String[] vars = null;

        try {
            scanner = new Scanner(fFile);
            while (scanner.hasNextLine()) {
                // All the text after the first '=' is kept. Lines without '=' are skipped. A
                // repeated key keeps its last value.
                vars = scanner.nextLine().split("=", 2);

                if (vars != null && vars.length > 1) {
                    hm.put(vars[0].trim(), vars[1].trim());
                }
            }
            scanner.close();
        } catch (FileNotFoundException ex) {
            System.out.println("Config.cfg not found! ("+fFile.getAbsolutePath()+")");
            System.exit(-1);
        }
    }
}
