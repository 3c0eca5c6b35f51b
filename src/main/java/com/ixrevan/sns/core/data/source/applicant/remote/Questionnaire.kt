package com.ixrevan.sns.core.data.source.applicant.remote

/**
 * One choice of a select item; it shows as its title.
 */
data class Option(val value: String?, val title: String?) {
    /**
     * A null title shows as an empty string.
     */
    override fun toString(): String = title.orEmpty()
}

/**
 * A question of a questionnaire section.
 */
data class Item(
    val id: String,
    val title: String? = null,
    val desc: String? = null,
    val placeholder: String? = null,
    val required: Boolean? = null,
    val options: List<Option>? = null
)

/**
 * The answers so far: section id to item id to value.
 */
data class Questionnaire(val sections: Map<String, Map<String, String?>> = emptyMap())

/**
 * Null when the section or item is missing, or when the stored value is null.
 */
fun Questionnaire.getValue(sectionId: String, itemId: String): String? = sections[sectionId]?.get(itemId)

/**
 * A copy with the item's value set; the other answers stay.
 */
fun Questionnaire.updateQuestionnaire(sectionId: String, itemId: String, value: String?): Questionnaire =
    copy(sections = sections + (sectionId to (sections[sectionId].orEmpty() + (itemId to value))))
