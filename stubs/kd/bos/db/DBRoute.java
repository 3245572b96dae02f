/*
 * Stand-in for the platform's database route. Every route leads to the one database that
 * HRDBUtil opens.
 */
package kd.bos.db;

public record DBRoute(String routeKey) {
    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
