/*
 * Mutable row holder, filled field by field before ResultHistoryDao.insertHistoryItem writes it.
 */
package com.taldavia.camera.model.db

/**
 * One row of the recognition history.
 */
class ResultHistoryTableBean {
    var localPath: String? = null
    var title: String? = null
    var type: Int = 0
    var result: String? = null
    var time: Long = 0
}
