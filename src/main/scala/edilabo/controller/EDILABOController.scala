package edilabo.controller

import javax.inject.Singleton

/**
 * Bound by Module as an eager singleton; no route and no caller of the code names a member of it.
 */
@Singleton
class EDILABOController
