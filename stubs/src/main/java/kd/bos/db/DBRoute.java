// Stand-in for the host platform: written from the project's calls.
package kd.bos.db;

/** A database route: the stand-in has one database, so the route is only a name. */
public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
