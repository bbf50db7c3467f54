/*
 * Accumulates a kilobyte total and an item count for one key.
 */
package netapp.cmds;

class Totals {
    long total_kb = 0;
    long count = 0;
    long key = -1;
}
