package aquadb

import javax.inject.Singleton

/**
 * Bound by Module. No code names a job, a routing key, a file format or a caller for the Aquadb
 * export, so the class holds nothing yet.
 */
@Singleton
class AquadbExportController
