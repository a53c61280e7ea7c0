package pl.fenrator.myfundpl20;

/**
 * An import source (broker) offered in the import spinner, which shows its name.
 */
public class ImportSource {

    public final String id;
    public final String name;

    public ImportSource(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
