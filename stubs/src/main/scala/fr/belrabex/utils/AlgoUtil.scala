// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

/** Lookup maps built from lists; where two elements share a key, the last one is kept. */
object AlgoUtil {

  /** The elements by the code that key gives. */
  def makeMapCode[T, K](elements: Seq[T])(key: T => K): Map[K, T] =
    elements.map(e => key(e) -> e).toMap

  /** The elements by the id that key gives. */
  def makeMapId[T](elements: Seq[T])(key: T => Int): Map[Int, T] =
    elements.map(e => key(e) -> e).toMap
}
