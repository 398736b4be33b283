/*
 * Stand-in for the outside class ns.TaskTimer, which no package registry serves. It holds only
 * what Spambuddy calls: formatMillis, for its batch time estimate.
 */
package ns;

public class TaskTimer {

    /**
     * Turns a duration into readable text, largest unit first, e.g. 125000 gives "2m 5s".
     */
    public String formatMillis(long millis) {
        long s = millis / 1000;
        StringBuilder sb = new StringBuilder();
        if (s >= 3600) {
            sb.append(s / 3600).append("h ");
        }
        if (s >= 60) {
            sb.append(s / 60 % 60).append("m ");
        }
        sb.append(s % 60).append('s');
        return sb.toString();
    }
}
