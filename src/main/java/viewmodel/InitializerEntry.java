/*
 * One registered initializer: the class of the value it creates. WebMessageRelay.create looks up
 * the entry for the class it is asked for.
 */
package viewmodel;

public final class InitializerEntry {

    public final Class type;

    public InitializerEntry(Class type) {
        this.type = type;
    }
}
