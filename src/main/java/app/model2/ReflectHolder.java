/*
 * A plain holder of public fields with no behaviour. type and cache start null, slot starts at 0,
 * and the other fields take the defaults given.
 */
package app.model2;

import java.util.Hashtable;

public class ReflectHolder {
    public String name = "";
    public int depth = 0;
    public int version = 1;
    public int mode = 0;
    public String tag = "";
    public int slot;
    public String hint = "";
    public Class<?> type = null;
    public Hashtable<?, ?> cache = null;
    public String source = "";
}
