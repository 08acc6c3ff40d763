/*
 * A downloaded file's name and its Base64 content; with no setters, it is filled only by
 * reflection.
 */
package uty.ricevutedto;

public class FileDto {

    private String nomeFile;
    private String fileBase64;

    public String getNomeFile() {
        return nomeFile;
    }

    public String getFileBase64() {
        return fileBase64;
    }
}
