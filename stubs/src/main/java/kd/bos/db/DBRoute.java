/*
 * Stand-in for the host platform (kd.bos): the route (database) of an application's data.
 */
package kd.bos.db;

public final class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
