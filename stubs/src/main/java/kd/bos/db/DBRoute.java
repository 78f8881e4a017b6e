// Stand-in for the host platform's database route: the key of the database an entity lives in (one store here).
package kd.bos.db;

public class DBRoute {
    /**
     * The key is dropped, so every route reaches the one store. On the platform, the route key
     * picks the database.
     */
    public DBRoute(String routeKey) {
    }
}
