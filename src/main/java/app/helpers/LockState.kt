package app.helpers

import app.model.Article

// A missing article counts as locked; only an explicit locked == false unlocks it.
fun Article?.isLocked() : Boolean {
    // A null locked value also returns true.
    return !(this?.locked == false)
}
