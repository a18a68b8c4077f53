/*
 * Walks an array of clips and flattens metaclips. A metaclip with members is returned first, then
 * each of its members, before moving on to the next clip. For example, [A, M{m1, m2}, B] yields A,
 * M, m1, m2, B. Members are not expanded further.
 */
package telvabex.plugins.archive.plugin;

import java.util.Iterator;
import java.util.NoSuchElementException;

import telvabex.catdv.plugin.Clip;

class ClipIterator implements Iterator<Clip> {
    private Clip[] clips;
    private int index = 0;
    /**
     * -1 means no metaclip is being walked. Otherwise it is the position of the next member of
     * clips[index].
     */
    private int metaclipIndex = -1;

    public ClipIterator(Clip[] clips) {
        this.clips = clips;
    }

    @Override
    public boolean hasNext() {
        // While members remain, index still points at their metaclip, so the pending-member check
        // has to come first.
        return metaclipIndex >= 0 || index < clips.length;
    }

    @Override
    public Clip next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        Clip next;

        if (metaclipIndex >= 0) {
            // Take the next member of the current metaclip
            next = clips[index].getMetaclipMembers()[metaclipIndex];
            metaclipIndex++;
            // After the last member, the iterator moves past the metaclip and resets to plain-clip
            // mode.
            if (metaclipIndex >= clips[index].getMetaclipMembers().length) {
                index++;
                metaclipIndex = -1;
            }
        } else {
            // Else take the current clip
            next = clips[index];
            // A metaclip with no members is returned like a plain clip.
            if (next.getMetaclipMembers() != null && next.getMetaclipMembers().length > 0) {
                metaclipIndex = 0;
            } else {
                index++;
                metaclipIndex = -1;
            }
        }

        return next;
    }
}
