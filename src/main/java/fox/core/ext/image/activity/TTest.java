/*
 * Declares an empty class with no fields or methods.
 */
package fox.core.ext.image.activity;

public class TTest {
}
