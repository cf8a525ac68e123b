/*
 * A serializable pair of an integer code and its text label.
 */
package app.model2;

import java.io.Serializable;

public class CodeLabel implements Serializable {
    public int code=0;
    public String label="";
}
