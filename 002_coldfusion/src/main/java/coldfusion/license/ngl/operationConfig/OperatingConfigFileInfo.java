/*
 * Carries one operating config file's name, content and precedence; instances sort ascending by
 * precedence alone, so precedence 2 orders before 5.
 */
package coldfusion.license.ngl.operationConfig;

public class OperatingConfigFileInfo implements Comparable<OperatingConfigFileInfo> {
    private String fileName;
    private int precedence;

    private String fileContent;

    public OperatingConfigFileInfo(String fileName, int precedence, String fileContent) {
        this.fileName = fileName;
        this.precedence = precedence;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public int getPrecedence() {
        return precedence;
    }

    public String getFileContent() { return fileContent; }

    /**
     * Equal precedences compare as 0 whatever the name or content, and Integer.compare cannot
     * overflow the way subtracting the two values could.
     */
    @Override
    public int compareTo(OperatingConfigFileInfo o) {
        return Integer.compare(this.precedence, o.precedence);
    }
}
