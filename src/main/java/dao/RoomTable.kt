package dao

/** A table that can be read ahead of use. */
interface RoomTable {
    /** Reads the table once (its row count), so later reads find it warm. */
    fun getForPrefetch(): Int
}
