package util

object ThresholdUtil {
  // Maps a threshold type to its code; "SEUILS.RESULTATS" is the same as "2", unknown types give "0"
  def getThresholdType(th: Option[String]) = th match {
    case Some(thType) => if (thType == "SEUILS.RESULTATS" || thType == "2") Some("2") else if (thType == "1") Some("1") else if (thType == "3") Some("3") else Some("0")
    // An absent type stays None, while an unknown one maps to "0".
    case _            => None
  }

  // Maps a threshold type to its label: "SEUILS.RESULTATS" for type "2", "SEUILS" otherwise
  def getThresholdTypeChar(th: Option[String]) = th match {
    // "1", "3" and unknown types all give "SEUILS".
    case Some(thType) => if (thType == "SEUILS.RESULTATS" || thType == "2") Some("SEUILS.RESULTATS") else Some("SEUILS")
    case _            => None
  }
}
