package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.model.study.Study

/** The study the start-up downloaded, for the main screen; null until downloaded. */
class StudyRepository {
    var study: Study? = null
}
