// Stand-in for androidx's FileProvider under the name the code uses: it hands on to it.
package y0;

import androidx.core.content.FileProvider;

public class c_2 extends FileProvider {
    public c_2(int resourceId) {
        super(resourceId);
    }
}
