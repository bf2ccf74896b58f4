package model.bookmark

/** The bookmark names of the model files (Word bookmarks, "#NAME" cells in Excel, fields of the Jasper json). */
object BookmarksEnum extends Enumeration {
  val DATE_EDITION, CODE_BSS, CODE_STATION, C_COMMUNE, NOM_HYDRO, NOM_PLUVIO, NOM_STATION, COORDONNEE_X, COORDONNEE_Y,
  DEPARTEMENT, COMMUNE = Value
}
