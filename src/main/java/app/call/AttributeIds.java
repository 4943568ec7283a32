/*
 * Holds one shared array of five attribute ids and nothing else.
 */
package app.call;

public final class AttributeIds {

    public static final int[] ATTRIBUTE_IDS = {2130903509, 2130903510, 2130903511, 2130903512, 2130903513};
}
