package fr.belrabex.daeau.installation.links.protection

/** The protection of an installation: the codes of its system, type, disconnection and placing. */
case class Protection(idStation: Long, system: Option[Long], protectionType: Option[Long], deconnexion: Option[Long],
                      placing: Option[Long])
