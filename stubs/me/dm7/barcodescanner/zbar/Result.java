// Stand-in for the zbar barcode scanner's Result: the text read from one scanned code.
package me.dm7.barcodescanner.zbar;

public final class Result {
    private final String contents;

    Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
