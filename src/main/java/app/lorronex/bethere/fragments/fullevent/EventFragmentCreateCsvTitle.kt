/*
 * Turns a question title into a quoted CSV field and doubles any inner quotes, so a"b becomes
 * "a""b".
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.Question

internal object EventFragmentCreateCsvTitle : (Question) -> CharSequence {
    override fun invoke(question: Question): CharSequence  = "\"${"${question.title}".replace("\"", "\"\"")}\""
}
