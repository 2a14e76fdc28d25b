package com.bribero.core.io;

import java.io.IOException;
import java.io.StringReader;

/**
 * A StringReader that can skip a leading byte order mark.
 */
public class BOMStringReader extends StringReader {
    public BOMStringReader(String string) {
        super(string);
    }

    /**
     * Reads two characters. It then either leaves a recognized mark consumed or resets to the
     * mark, which is the start unless mark was called.
     */
    public void skipBOM() throws IOException {
        int c1 = this.read();
        int c2 = this.read();

        // A zero paired with U+FEFF, in either order, skips this block, so both characters stay
        // consumed.
        if((c1 != 0 || c2 != 0xFEFF) && (c1 != 0xFEFF || c2 != 0)) {
            // Unicode BOM mark: EF BB BF
            // Unicode BOM mark: FE FF
            // Unicode BOM mark: FF FE
            if(c1 == 0xFEFF) {
                this.reset();
                this.skip(1);
            }
            else if(c1 == 0xFFFE) {
                this.reset();
                this.skip(1);
            }
            else if(c1 == 0xEFBB && c2 == 0xBF) {
                // Both characters stay consumed
            }
            else {
                this.reset();
            }
        }
    }
}
