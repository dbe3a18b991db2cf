/*
 * Plain data record of two dimensions, a value and a character span.
 */
package lanrator;

class CharRange {
    int width;
    int height;
    int value;
    char firstChar;
    char lastChar;
}
