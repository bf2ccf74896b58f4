package fr.belrabex.daeau.agri_mobile.links.declaration

package object updatedContributor {
  /** The contributor as the declaration module sends it is the updated contributor row itself. */
  type UpdatedContributorWithLinks = UpdatedContributor
}
