// Stand-in for the host platform: the client's state of a view (the focused row of an entry).
package kd.bos.form;

public interface IClientViewProxy {

    EntryState getEntryState(String entryKey);

    /** The state of one entry grid. */
    class EntryState {

        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
