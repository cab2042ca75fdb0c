/*
 * Holds the file name of an RMAN command file, which RMANCommand passes after cmdfile.
 */
package oracle.dbtools.extension.rcv.models;

/**
 * An RMAN command file.
 */
public class RMANScript {
    private final String fileName;

    public RMANScript(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
