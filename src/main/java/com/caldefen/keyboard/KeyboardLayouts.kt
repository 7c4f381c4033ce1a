/*
 * Supplies the on-screen key rows and long-press popup lists for three layout styles, each with
 * Persian and English letter pages, shift pages, two symbol pages, a Unicode symbol page and a
 * numeric pad. rowsFor picks a page by KeyboardLayoutStyle and KeyboardMode. Letter pages come
 * back as shared lists held in properties, while symbol and numeric pages are rebuilt by private
 * builders on each call. longPressAlternates picks one of five alternate maps by language and
 * style, then looks the key's output up in it. The properties are initialised in declaration
 * order, and several copy or reuse earlier ones, so a property must stay below every property it
 * reads.
 */
package com.caldefen.keyboard

/**
 * Keyboard layouts for the Gboard, Samsung and SwiftKey styles, with their long-press alternates.
 */
object KeyboardLayouts {

    /** Long-press popup alternates keyed by lowercase English, or by Persian base glyph. */
    fun longPressAlternates(
        keyOutput: String,
        persian: Boolean,
        layoutStyle: KeyboardLayoutStyle = KeyboardLayoutStyle.GBOARD,
    ): List<AltKey> {
        // Lowercasing folds an uppercase English output such as "E" from a shift page onto the "e"
        // entry, so shift pages need no maps of their own. Persian glyphs have no case and pass
        // through unchanged, as do punctuation keys like "." and "?".
        val key = keyOutput.lowercase()
        // The English side has only two maps, so the SAMSUNG and GBOARD styles share
        // englishLongPress and only SWIFTKEY gets its own "." popup.
        val map = if (!persian) {
            if (layoutStyle == KeyboardLayoutStyle.SWIFTKEY) swiftKeyEnglishLongPress else englishLongPress
        } else {
            // This when is an expression with no else, so it must name every layout style, and
            // adding a style means adding a branch here as well as in rowsFor.
            when (layoutStyle) {
                KeyboardLayoutStyle.SAMSUNG -> samsungPersianLongPress
                KeyboardLayoutStyle.SWIFTKEY -> swiftKeyPersianLongPress
                KeyboardLayoutStyle.GBOARD -> persianLongPress
            }
        }
        // A key with no entry yields an empty list rather than null. For example, English "z" or
        // Persian "ج" under GBOARD returns no alternates.
        return map[key].orEmpty()
    }

    /**
     * Each string becomes an AltKey built from that one argument, with insertedOutput and
     * isDefault left at their defaults; entries that need a different inserted text build AltKey
     * directly instead.
     */
    private fun simpleAlts(vararg keys: String): List<AltKey> = keys.map { AltKey(it) }

    /**
     * A spacer has an empty label and an empty output and is typed SPACER, so only its weight
     * matters. The layouts use it to inset a row, as in the 0.18f gaps beside the SAMSUNG shift
     * and backspace keys.
     */
    private fun spacer(weight: Float = 0.5f) =
        KeySpec(label = "", output = "", weight = weight, type = KeyType.SPACER)

    /** One side of a bracket pair; when [paired] is set, the key outputs the other side. */
    private fun pairedKey(
        open: String,
        close: String,
        wantOpen: Boolean,
        paired: Boolean,
        weight: Float = 1f,
        wide: Boolean = false,
    ): KeySpec = when {
        // When paired, the label and output are swapped. For example, pairedKey("(", ")", wantOpen
        // = true, paired = true) shows "(" but inserts ")", and the wantOpen = false twin shows
        // ")" but inserts "(".
        paired && wantOpen -> KeySpec(label = open, output = close, weight = weight, wide = wide)
        paired -> KeySpec(label = close, output = open, weight = weight, wide = wide)
        // Unpaired keys show and insert the same side, so pairedKey("«", "»", true, false) both
        // shows and inserts "«".
        wantOpen -> KeySpec(label = open, output = open, weight = weight, wide = wide)
        else -> KeySpec(label = close, output = close, weight = weight, wide = wide)
    }

    /**
     * Persian symbols page 1 swaps the ASCII digits for Persian digits and the "$", "_" and "/" of
     * the English row for Persian currency and punctuation, and its paired brackets insert the
     * opposite side of what they show.
     */
    private fun buildGboardSymbols1Rows(persian: Boolean): List<List<KeySpec>> = if (persian) {
        listOf(
            listOf("۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹", "۰").map { KeySpec(it) },
            listOf(
                KeySpec("@"),
                KeySpec("#"),
                KeySpec("﷼"),
                KeySpec("ـ"),
                KeySpec("&"),
                KeySpec("-"),
                KeySpec("+"),
                pairedKey("(", ")", wantOpen = true, paired = true),
                pairedKey("(", ")", wantOpen = false, paired = true),
                KeySpec("،"),
            ),
            buildList {
                // This row is two 1.5-weight side keys around seven character keys, the same
                // pattern as the English branch, so both languages give the row the same
                // proportions.
                add(KeySpec("=\\<", type = KeyType.SHIFT, weight = 1.5f, wide = true))
                add(KeySpec("/"))
                add(pairedKey("«", "»", wantOpen = true, paired = true))
                add(pairedKey("«", "»", wantOpen = false, paired = true))
                add(KeySpec(":"))
                add(KeySpec("؛"))
                add(KeySpec("!"))
                add(KeySpec("؟"))
                // Each row in both branches ends with a BACKSPACE-typed key of weight 1.5, so the
                // key on the opposite edge is the SHIFT-typed page key.
                add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.5f, wide = true))
            },
            listOf(
                KeySpec("اب\u200cپ", type = KeyType.SYMBOLS, weight = 1.5f, accent = true, wide = true),
                KeySpec(",", ",", weight = 1f, wide = true),
                KeySpec("12\n34", type = KeyType.NUMERIC_PAGE, weight = 1f, wide = false),
                KeySpec("فارسی", " ", type = KeyType.SPACE, weight = 4f, wide = false),
                KeySpec(".", ".", weight = 1f, wide = true),
                KeySpec("↵", type = KeyType.ENTER, weight = 1.5f, accent = true, wide = true),
            ),
        )
    } else {
        // The English branch builds plain single-character keys from string lists, with no
        // pairing, so every key shows and inserts the same text.
        listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { KeySpec(it) },
            listOf("@", "#", "$", "_", "&", "-", "+", "(", ")", "/").map { KeySpec(it) },
            buildList {
                add(KeySpec("=\\<", type = KeyType.SHIFT, weight = 1.5f, wide = true))
                // The seven middle keys are created in list order, so reordering this list moves
                // the keys on screen.
                for (k in listOf("*", "\"", "'", ":", ";", "!", "?")) add(KeySpec(k))
                add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.5f, wide = true))
            },
            listOf(
                KeySpec("ABC", type = KeyType.SYMBOLS, weight = 1.5f, accent = true, wide = true),
                KeySpec(",", ",", weight = 1f, wide = true),
                KeySpec("12\n34", type = KeyType.NUMERIC_PAGE, weight = 1f, wide = false),
                KeySpec("English", " ", type = KeyType.SPACE, weight = 4f, wide = false),
                KeySpec(".", ".", weight = 1f, wide = true),
                KeySpec("↵", type = KeyType.ENTER, weight = 1.5f, accent = true, wide = true),
            ),
        )
    }

    /**
     * Symbols page 2 keeps the same first row in both languages. In Persian it rebuilds the other
     * rows with paired braces, brackets and guillemets, and in English it uses plain keys.
     */
    private fun buildGboardSymbols2Rows(persian: Boolean): List<List<KeySpec>> = if (persian) {
        listOf(
            listOf("~", "`", "|", "•", "√", "π", "÷", "×", "§", "Δ").map { KeySpec(it) },
            listOf(
                KeySpec("£"),
                KeySpec("¥"),
                KeySpec("$"),
                KeySpec("¢"),
                KeySpec("^"),
                KeySpec("°"),
                KeySpec("="),
                pairedKey("{", "}", true, true),
                pairedKey("{", "}", false, true),
                KeySpec("\\"),
            ),
            buildList {
                // On this page the SHIFT-typed key carries a different label from the "=\<" key of
                // page 1, so the label shows which page is current.
                add(KeySpec("؟۳۲۱", type = KeyType.SHIFT, weight = 1.5f, wide = true))
                // Output is given explicitly here, while the neighbouring single-argument keys
                // rely on the KeySpec defaults.
                add(KeySpec("٪", "٪"))
                add(KeySpec("©"))
                add(KeySpec("®"))
                add(KeySpec("™"))
                add(KeySpec("✓"))
                // The paired bracket keys sit next to each other, so the key that shows "["
                // inserts "]" and its right-hand neighbour does the reverse.
                add(pairedKey("[", "]", true, true))
                add(pairedKey("[", "]", false, true))
                add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.5f, wide = true))
            },
            listOf(
                KeySpec("اب\u200cپ", type = KeyType.SYMBOLS, weight = 1.5f, accent = true, wide = true),
                pairedKey("«", "»", true, true, 1f, wide = true),
                KeySpec("12\n34", type = KeyType.NUMERIC_PAGE, weight = 1f, wide = false),
                KeySpec("فارسی", " ", type = KeyType.SPACE, weight = 4f, wide = false),
                pairedKey("«", "»", false, true, 1f, wide = true),
                KeySpec("↵", type = KeyType.ENTER, weight = 1.5f, accent = true, wide = true),
            ),
        )
    } else {
        // English page 2 has no pairing, so "{", "}", "[" and "]" each insert what they show.
        listOf(
            listOf("~", "`", "|", "•", "√", "π", "÷", "×", "§", "Δ").map { KeySpec(it) },
            listOf("£", "¢", "€", "¥", "^", "°", "=", "{", "}", "\\").map { KeySpec(it) },
            buildList {
                // The English page-2 SHIFT key is labelled "?123", while Persian uses its own
                // label on the same key type.
                add(KeySpec("?123", type = KeyType.SHIFT, weight = 1.5f, wide = true))
                for (k in listOf("%", "©", "®", "™", "✓", "[", "]")) add(KeySpec(k))
                add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.5f, wide = true))
            },
            listOf(
                KeySpec("ABC", type = KeyType.SYMBOLS, weight = 1.5f, accent = true, wide = true),
                KeySpec("<", "<", weight = 1f, wide = true),
                KeySpec("12\n34", type = KeyType.NUMERIC_PAGE, weight = 1f, wide = false),
                KeySpec("English", " ", type = KeyType.SPACE, weight = 4f, wide = false),
                KeySpec(">", ">", weight = 1f, wide = true),
                KeySpec("↵", type = KeyType.ENTER, weight = 1.5f, accent = true, wide = true),
            ),
        )
    }

    /**
     * Every style shares this one pad. Only the label of the page-switch key depends on persian,
     * so the digits stay ASCII even on the Persian keyboard.
     */
    private fun buildNumericPadRows(persian: Boolean): List<List<KeySpec>> {
        val toPageLabel = if (persian) "اب\u200cپ" else "ABC"
        // The bottom row weights add up to 1.5+1+1.33+2.34+1.33+1+1.5 = 10, with the wide "0"
        // taking the 2.34 left by the two 1.33 keys beside it.
        return listOf(
            listOf("1", "2", "3").map { KeySpec(it) },
            listOf("4", "5", "6").map { KeySpec(it) },
            listOf("7", "8", "9").map { KeySpec(it) },
            listOf(
                KeySpec(toPageLabel, type = KeyType.SYMBOLS, weight = 1.5f, accent = true, wide = true),
                KeySpec(",", ",", weight = 1f, wide = true),
                KeySpec("!?#", type = KeyType.SHIFT, weight = 1.33f, wide = false),
                KeySpec("0", "0", weight = 2.34f, wide = false),
                KeySpec("=", "=", weight = 1.33f, wide = false),
                KeySpec(".", ".", weight = 1f, wide = true),
                KeySpec("↵", type = KeyType.ENTER, weight = 1.5f, accent = true, wide = true),
            ),
        )
    }

    private val gboardPersianRows = listOf(
        listOf("۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹", "۰").map { KeySpec(it) },
        listOf("ض", "ص", "ث", "ق", "ف", "غ", "ع", "ه", "خ", "ح", "ج").map { KeySpec(it) },
        listOf("ش", "س", "ی", "ب", "ل", "ا", "ت", "ن", "م", "ک", "گ").map { KeySpec(it) },
        listOf("ظ", "ط", "ژ", "ز", "ر", "ذ", "د", "پ", "و", "چ").map { KeySpec(it) } +
            listOf(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1f, wide = true)),
        listOf(
            KeySpec("؟۳۲۱", type = KeyType.SYMBOLS, weight = 1.5f, accent = true, wide = true),
            KeySpec("،", "،", type = KeyType.COMMA_EMOJI, weight = 1f, wide = true),
            KeySpec("🌐", type = KeyType.LANG, weight = 1f, wide = false),
            KeySpec("فارسی", " ", type = KeyType.SPACE, weight = 3f, wide = false),
            KeySpec("◀⋮▶", "\u200c", type = KeyType.ZWNJ, weight = 1f, wide = false),
            KeySpec(".", ".", type = KeyType.CHAR, weight = 1f, wide = true, longPressOutput = "◌\u064b"),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.5f, accent = true, wide = true),
        ),
    )

    /**
     * The bottom row of this list is reused as the same object by gboardEnglishShiftRows through
     * last(), so editing it changes both pages.
     */
    private val gboardEnglishRows = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { KeySpec(it) },
        listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p").map { KeySpec(it) },
        listOf("a", "s", "d", "f", "g", "h", "j", "k", "l").map { KeySpec(it) },
        buildList {
            // The SHIFT-typed key here has no separate state in this object; switching to
            // gboardEnglishShiftRows happens through the mode passed to rowsFor.
            add(KeySpec("⇧", type = KeyType.SHIFT, weight = 1.5f, wide = true))
            for (k in listOf("z", "x", "c", "v", "b", "n", "m")) add(KeySpec(k))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.5f, wide = true))
        },
        listOf(
            KeySpec("?123", type = KeyType.SYMBOLS, weight = 1.5f, accent = true, wide = true),
            KeySpec(",", ",", type = KeyType.COMMA_EMOJI, weight = 1f, wide = true),
            KeySpec("🌐", type = KeyType.LANG, weight = 1f, wide = false),
            KeySpec("English", " ", type = KeyType.SPACE, weight = 4f, wide = false),
            KeySpec(".", ".", type = KeyType.CHAR, weight = 1f, wide = true),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.5f, accent = true, wide = true),
        ),
    )

    /**
     * The first ten keys of the second GBOARD Persian row get Persian digits in order. For
     * example, "ض" maps to "۱", "ه" has "۸" as its last alternate, "خ" maps to "۹" and "ح" maps to
     * "۰", while the eleventh key "ج" has no entry. In the "،" entry, the guillemet alternates
     * insert the side opposite their label, as pairedKey does.
     */
    private val persianLongPress = mapOf(
        "ا" to simpleAlts("آ", "أ", "إ", "ء", "ئ"),
        "ه" to simpleAlts("ة", "ۀ", "ـ", "۸"),
        "و" to simpleAlts("ؤ", "ء"),
        "ی" to simpleAlts("ئ", "ي", "ى"),
        "ک" to simpleAlts("ك"),
        "ت" to simpleAlts("ة"),
        "ـ" to simpleAlts("_"),
        "،" to listOf(
            AltKey("؟"), AltKey("؛"), AltKey("!"),
            AltKey("»", insertedOutput = "«"), AltKey("«", insertedOutput = "»"),
        ),
        "؟" to listOf(AltKey("،"), AltKey("؛"), AltKey("!"), AltKey("?")),
        "." to simpleAlts("َ", "ِ", "ُ", "ً", "ّ", "ْ", "؟", "!"),
        "ض" to simpleAlts("۱"),
        "ص" to simpleAlts("۲"),
        "ث" to simpleAlts("۳"),
        "ق" to simpleAlts("۴"),
        "ف" to simpleAlts("۵"),
        "غ" to simpleAlts("۶"),
        "ع" to simpleAlts("۷"),
        "خ" to simpleAlts("۹"),
        "ح" to simpleAlts("۰"),
    )

    /**
     * Samsung Persian: each key's alternate is its shifted partner, and the partner maps back.
     */
    private val samsungPersianLongPress = mapOf(
        "ص" to simpleAlts("ض"),
        "ض" to simpleAlts("ص"),
        "ث" to listOf(AltKey("ً", insertedOutput = "ً")),
        "ً" to simpleAlts("ث"),
        "ع" to simpleAlts("غ"),
        "غ" to simpleAlts("ع"),
        "ش" to listOf(AltKey("َ", insertedOutput = "َ")),
        "َ" to simpleAlts("ش"),
        "س" to listOf(AltKey("ُ", insertedOutput = "ُ")),
        "ُ" to simpleAlts("س"),
        "ی" to simpleAlts("ئ"),
        "ئ" to simpleAlts("ی"),
        "ب" to listOf(AltKey("ّ", insertedOutput = "ّ")),
        "ّ" to simpleAlts("ب"),
        "ل" to listOf(AltKey("ِ", insertedOutput = "ِ")),
        "ِ" to simpleAlts("ل"),
        "ا" to simpleAlts("آ"),
        "آ" to simpleAlts("ا"),
        "ط" to simpleAlts("ظ"),
        "ظ" to simpleAlts("ط"),
        "ز" to simpleAlts("ژ"),
        "ژ" to simpleAlts("ز"),
        "د" to simpleAlts("ذ"),
        "ذ" to simpleAlts("د"),
        "گ" to simpleAlts("ء"),
        "ء" to simpleAlts("گ"),
        "؟" to listOf(AltKey("،"), AltKey("؛"), AltKey("!"), AltKey("?")),
        "." to listOf(
            AltKey("◌َ", insertedOutput = "َ"),
            AltKey("◌ً", insertedOutput = "ً"),
            AltKey("◌ِ", insertedOutput = "ِ"),
            AltKey("◌ُ", insertedOutput = "ُ"),
            AltKey("◌ّ", insertedOutput = "ّ"),
            AltKey("؛"),
            AltKey("\""),
            AltKey("!"),
            AltKey("؟", isDefault = true),
            AltKey("،"),
        ),
    )

    /** SwiftKey Persian: the Gboard alternates, overridden with digits, symbols and diacritics. */
    private val swiftKeyPersianLongPress = LinkedHashMap(persianLongPress).apply {
        putAll(
            mapOf(
                "ص" to simpleAlts("ض", "۱"),
                "ق" to simpleAlts("۲"),
                "ف" to simpleAlts("۳"),
                "غ" to simpleAlts("۴"),
                "ع" to simpleAlts("۵"),
                "ه" to simpleAlts("۶", "ة", "ۀ"),
                "خ" to simpleAlts("۷"),
                "ح" to simpleAlts("۸"),
                "ج" to simpleAlts("۹"),
                "چ" to simpleAlts("۰"),
                "ش" to simpleAlts("@"),
                "س" to simpleAlts("_"),
                "ی" to simpleAlts("/", "ئ", "ي", "ى"),
                "ب" to simpleAlts("("),
                "ل" to simpleAlts(")"),
                "ا" to simpleAlts("آ", "أ", "إ", "ء"),
                "ت" to simpleAlts("ث", "ة"),
                "ن" to simpleAlts("-"),
                "م" to simpleAlts("+"),
                "ک" to simpleAlts("&", "ك"),
                "\u200c" to simpleAlts("؛"),
                "\u064e" to listOf(
                    AltKey("\u064c", insertedOutput = "\u064c"), AltKey("\u064f", insertedOutput = "\u064f"),
                    AltKey("\u0652", "\u0652", true),
                    AltKey("\u064b", insertedOutput = "\u064b"), AltKey("\u064d", insertedOutput = "\u064d"),
                    AltKey("\u0640", insertedOutput = "\u0640"),
                    AltKey("\u0651", insertedOutput = "\u0651"), AltKey("\u0650", insertedOutput = "\u0650"),
                    AltKey("\u064e", insertedOutput = "\u064e"),
                ),
                "ـ" to simpleAlts("ُ", "َ", "ِ", "ّ"),
                "ط" to simpleAlts("ظ"),
                "ز" to simpleAlts("ژ"),
                "ر" to listOf(AltKey("«", insertedOutput = "»")),
                "ذ" to listOf(AltKey("»", insertedOutput = "«")),
                "د" to simpleAlts("$"),
                "و" to simpleAlts("ء", "ؤ"),
                "گ" to simpleAlts("پ"),
                "." to listOf(
                    AltKey("!"), AltKey(","), AltKey("؟"),
                    AltKey("،"), AltKey(".", isDefault = true), AltKey("?"),
                ),
            ),
        )
    }

    // English long-press alternates
    private val englishLongPress = mapOf(
        "q" to simpleAlts("1"),
        "w" to simpleAlts("2"),
        "e" to simpleAlts("3", "é", "è", "ê", "ë"),
        "r" to simpleAlts("4"),
        "t" to simpleAlts("5"),
        "y" to simpleAlts("6"),
        "u" to simpleAlts("7", "ü", "û", "ù", "ú"),
        "i" to simpleAlts("8", "í", "î", "ï", "ì"),
        "o" to simpleAlts("9", "ó", "ô", "ö", "ò"),
        "p" to simpleAlts("0"),
        "a" to simpleAlts("@", "á", "à", "â", "ä", "å"),
        "s" to simpleAlts("$", "ß", "š"),
        "g" to simpleAlts("ĝ", "ğ", "ġ"),
        "c" to simpleAlts("ç", "©"),
        "n" to simpleAlts("ñ"),
        "." to simpleAlts("!", ",", "؟", "؛", "?", "…", ":"),
        "," to simpleAlts("'", "\"", ";", ":"),
        "?" to simpleAlts(",", "!", ";", ":", "؟"),
    )

    /**
     * English alternates put digits on the top row, with "q" through "p" giving "1" through "0".
     * This SWIFTKEY copy replaces only the "." list, adding an entry marked isDefault, and every
     * other key keeps the englishLongPress list. englishLongPress must stay above this property,
     * or the copy reads it before it is initialised.
     */
    private val swiftKeyEnglishLongPress = LinkedHashMap(englishLongPress).apply {
        putAll(
            mapOf(
                "." to listOf(
                    AltKey("!"), AltKey(","), AltKey("؟"),
                    AltKey("،"), AltKey(".", isDefault = true), AltKey("?"),
                ),
            ),
        )
    }

    /**
     * Only the letter rows are uppercase; the digit row and the bottom row are shared with the
     * unshifted page, the bottom row as the same list object.
     */
    private val gboardEnglishShiftRows = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { KeySpec(it) },
        listOf("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P").map { KeySpec(it) },
        listOf("A", "S", "D", "F", "G", "H", "J", "K", "L").map { KeySpec(it) },
        buildList {
            // This keeps the same SHIFT and BACKSPACE weights as the unshifted page, so toggling
            // shift does not resize any key.
            add(KeySpec("⇧", type = KeyType.SHIFT, weight = 1.5f, wide = true))
            for (k in listOf("Z", "X", "C", "V", "B", "N", "M")) add(KeySpec(k))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.5f, wide = true))
        },
        gboardEnglishRows.last(),
    )

    // Samsung Persian: letters show their shifted partner as a hint
    private val samsungPersianRows = listOf(
        listOf("۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹", "۰").map { KeySpec(it) },
        listOf(
            KeySpec("ص", longPressOutput = "ض"),
            KeySpec("ث", longPressOutput = "\u064b"),
            KeySpec("ق"),
            KeySpec("ف"),
            KeySpec("ع", longPressOutput = "غ"),
            KeySpec("ه"),
            KeySpec("خ"),
            KeySpec("ح"),
            KeySpec("ج"),
            KeySpec("چ"),
        ),
        listOf(
            KeySpec("ش", longPressOutput = "َ"),
            KeySpec("س", longPressOutput = "ُ"),
            KeySpec("ی", longPressOutput = "ئ"),
            KeySpec("ب", longPressOutput = "ّ"),
            KeySpec("ل", longPressOutput = "ِ"),
            KeySpec("ا", longPressOutput = "آ"),
            KeySpec("ت"),
            KeySpec("ن"),
            KeySpec("م"),
            KeySpec("پ"),
        ),
        listOf(
            KeySpec("⇧", type = KeyType.SHIFT, weight = 1.4f, wide = true),
            spacer(0.18f),
            KeySpec("ط", longPressOutput = "ظ"),
            KeySpec("ز", longPressOutput = "ژ"),
            KeySpec("ر"),
            KeySpec("د", longPressOutput = "ذ"),
            KeySpec("و"),
            KeySpec("ک"),
            KeySpec("گ", longPressOutput = "ء"),
            spacer(0.18f),
            KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.4f, wide = true),
        ),
        listOf(
            KeySpec("!#1", type = KeyType.SYMBOLS, weight = 1.44f, wide = true),
            KeySpec("🌐", type = KeyType.LANG, weight = 1f, wide = true),
            KeySpec("؟", "؟", type = KeyType.CHAR, weight = 1f, wide = true),
            KeySpec("فارسی", " ", type = KeyType.SPACE, weight = 3.66f, wide = false),
            KeySpec("◄┆►", "\u200c", type = KeyType.ZWNJ, weight = 1f, wide = true),
            KeySpec(".", ".", type = KeyType.CHAR, weight = 1f, wide = true),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.44f, wide = true),
        ),
    )

    /**
     * The SAMSUNG shift page reuses rows 0 and 4 of samsungPersianRows as the same objects. Its
     * letter keys are the partners named in samsungPersianLongPress and in the base row's
     * longPressOutput hints. For example, base "ص" hints "ض", the shift row shows "ض", and each
     * shifted key's longPressOutput is its own text. Keys written as escapes pass that text again
     * as an explicit output.
     */
    private val samsungPersianShiftRows = listOf(
        samsungPersianRows[0],
        listOf(
            KeySpec("ض", longPressOutput = "ض"),
            KeySpec("\u064b", "\u064b", longPressOutput = "\u064b"),
            KeySpec("ق"),
            KeySpec("ف"),
            KeySpec("غ", longPressOutput = "غ"),
            KeySpec("ه"),
            KeySpec("خ"),
            KeySpec("ح"),
            KeySpec("ج"),
            KeySpec("چ"),
        ),
        listOf(
            KeySpec("\u064e", "\u064e", longPressOutput = "\u064e"),
            KeySpec("\u064f", "\u064f", longPressOutput = "\u064f"),
            KeySpec("ئ", longPressOutput = "ئ"),
            KeySpec("\u0651", "\u0651", longPressOutput = "\u0651"),
            KeySpec("\u0650", "\u0650", longPressOutput = "\u0650"),
            KeySpec("آ", longPressOutput = "آ"),
            KeySpec("ت"),
            KeySpec("ن"),
            KeySpec("م"),
            KeySpec("پ"),
        ),
        listOf(
            KeySpec("⇧", type = KeyType.SHIFT, weight = 1.4f, wide = true),
            spacer(0.18f),
            KeySpec("ظ", longPressOutput = "ظ"), KeySpec("ژ", longPressOutput = "ژ"), KeySpec("ر"),
            KeySpec("ذ", longPressOutput = "ذ"),
            KeySpec("و"), KeySpec("ک"), KeySpec("ء", longPressOutput = "ء"),
            spacer(0.18f),
            KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.4f, wide = true),
        ),
        samsungPersianRows[4],
    )

    // Samsung English
    private val samsungEnglishRows = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { KeySpec(it) },
        listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p").map { KeySpec(it) },
        buildList {
            // The half-weight spacers on both ends inset the nine-key home row against the ten-key
            // row above it.
            add(spacer(0.5f))
            for (k in listOf("a", "s", "d", "f", "g", "h", "j", "k", "l")) add(KeySpec(k))
            add(spacer(0.5f))
        },
        buildList {
            // The SHIFT and BACKSPACE keys at 1.4 plus two 0.18 spacers frame the seven letters,
            // the same frame used by the SAMSUNG Persian rows.
            add(KeySpec("⇧", type = KeyType.SHIFT, weight = 1.4f, wide = true))
            add(spacer(0.18f))
            for (k in listOf("z", "x", "c", "v", "b", "n", "m")) add(KeySpec(k))
            add(spacer(0.18f))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.4f, wide = true))
        },
        listOf(
            KeySpec("!#1", type = KeyType.SYMBOLS, weight = 1.44f, wide = true),
            KeySpec("🌐", type = KeyType.LANG, weight = 1f, wide = true),
            KeySpec("?", "?", type = KeyType.CHAR, weight = 1f, wide = true),
            KeySpec("English (US)", " ", type = KeyType.SPACE, weight = 4.68f, wide = false),
            KeySpec(".", ".", type = KeyType.CHAR, weight = 1f, wide = true),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.58f, wide = true),
        ),
    )

    /**
     * The shifted page copies the spacer pattern of samsungEnglishRows and shares its digit row
     * and bottom row, indexes 0 and 4, as the same objects.
     */
    private val samsungEnglishShiftRows = listOf(
        samsungEnglishRows[0],
        listOf("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P").map { KeySpec(it) },
        buildList {
            add(spacer(0.5f))
            for (k in listOf("A", "S", "D", "F", "G", "H", "J", "K", "L")) add(KeySpec(k))
            add(spacer(0.5f))
        },
        buildList {
            add(KeySpec("⇧", type = KeyType.SHIFT, weight = 1.4f, wide = true))
            add(spacer(0.18f))
            for (k in listOf("Z", "X", "C", "V", "B", "N", "M")) add(KeySpec(k))
            add(spacer(0.18f))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.4f, wide = true))
        },
        samsungEnglishRows[4],
    )

    // SwiftKey: four rows, digits and symbols shown as hints on the letter keys
    private val swiftKeyPersianRows = listOf(
        listOf(
            KeySpec("ص", longPressOutput = "۱ض"),
            KeySpec("ق", longPressOutput = "۲"),
            KeySpec("ف", longPressOutput = "۳"),
            KeySpec("غ", longPressOutput = "۴"),
            KeySpec("ع", longPressOutput = "۵"),
            KeySpec("ه", longPressOutput = "۶"),
            KeySpec("خ", longPressOutput = "۷"),
            KeySpec("ح", longPressOutput = "۸"),
            KeySpec("ج", longPressOutput = "۹"),
            KeySpec("چ", longPressOutput = "۰"),
        ),
        listOf(
            KeySpec("ش", longPressOutput = "@"),
            KeySpec("س", longPressOutput = "_"),
            KeySpec("ی", longPressOutput = "/"),
            KeySpec("ب", longPressOutput = "("),
            KeySpec("ل", longPressOutput = ")"),
            KeySpec("ا", longPressOutput = "آ"),
            KeySpec("ت", longPressOutput = "ث"),
            KeySpec("ن", longPressOutput = "-"),
            KeySpec("م", longPressOutput = "+"),
            KeySpec("ک", longPressOutput = "&"),
        ),
        listOf(
            KeySpec("zwnj", "\u200c", type = KeyType.ZWNJ, weight = 1f, wide = false, longPressOutput = "؛"),
            KeySpec(
                "\u0640\u064e", "\u064e", type = KeyType.CHAR, weight = 1f, wide = false,
                longPressOutput = "\u0640\u064f",
            ),
            KeySpec("ط", weight = 1f, longPressOutput = "ظ"),
            KeySpec("ز", weight = 1f, longPressOutput = "ژ"),
            KeySpec("ر", weight = 1f, longPressOutput = "«"),
            KeySpec("ذ", weight = 1f, longPressOutput = "»"),
            KeySpec("د", weight = 1f, longPressOutput = "$"),
            KeySpec("و", weight = 1f, longPressOutput = "ء"),
            KeySpec("گ", weight = 1f, longPressOutput = "پ"),
            KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1f, wide = true),
        ),
        listOf(
            KeySpec("123", type = KeyType.SYMBOLS, weight = 1f, wide = true),
            KeySpec("😊", type = KeyType.EMOJI, weight = 1f, wide = true),
            KeySpec("،", "،", type = KeyType.CHAR, weight = 1f, wide = true),
            KeySpec(
                "‹   فارسی   ›", " ", type = KeyType.SPACE, weight = 5.11f, wide = false,
            ),
            KeySpec(".", ".", type = KeyType.CHAR, weight = 1f, wide = true, longPressOutput = "؟!،"),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.59f, wide = true),
        ),
    )

    /**
     * The SWIFTKEY English page has no digit row, so it has four rows and index 3 is its bottom
     * row. The digits are reached through the long-press map instead, and the "." key's hint ",!?"
     * matches entries in swiftKeyEnglishLongPress.
     */
    private val swiftKeyEnglishRows = listOf(
        listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p").map { KeySpec(it) },
        buildList {
            // The 0.54 spacers inset the nine-key home row against the ten-key row above it.
            add(spacer(0.54f))
            for (k in listOf("a", "s", "d", "f", "g", "h", "j", "k", "l")) add(KeySpec(k))
            add(spacer(0.54f))
        },
        buildList {
            // The SHIFT and BACKSPACE keys weigh 1.35 with 0.24 spacers, a different frame from
            // the SAMSUNG rows, so the weights of one style cannot be copied to another.
            add(KeySpec("⇧", type = KeyType.SHIFT, weight = 1.35f, wide = true))
            add(spacer(0.24f))
            for (k in listOf("z", "x", "c", "v", "b", "n", "m")) add(KeySpec(k))
            add(spacer(0.24f))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.35f, wide = true))
        },
        listOf(
            KeySpec("123", type = KeyType.SYMBOLS, weight = 1f, wide = true),
            KeySpec("😊", type = KeyType.EMOJI, weight = 1f, wide = true),
            KeySpec(",", ",", type = KeyType.CHAR, weight = 1f, wide = true),
            KeySpec("‹   en/fa   ›", " ", type = KeyType.SPACE, weight = 5.11f, wide = false),
            KeySpec(".", ".", type = KeyType.CHAR, weight = 1f, wide = true, longPressOutput = ",!?"),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.59f, wide = true),
        ),
    )

    /**
     * The bottom row is taken as swiftKeyEnglishRows[3]; that index must follow any change to the
     * number of rows in the unshifted page.
     */
    private val swiftKeyEnglishShiftRows = listOf(
        listOf("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P").map { KeySpec(it) },
        buildList {
            add(spacer(0.54f))
            for (k in listOf("A", "S", "D", "F", "G", "H", "J", "K", "L")) add(KeySpec(k))
            add(spacer(0.54f))
        },
        buildList {
            add(KeySpec("⇧", type = KeyType.SHIFT, weight = 1.35f, wide = true))
            add(spacer(0.24f))
            for (k in listOf("Z", "X", "C", "V", "B", "N", "M")) add(KeySpec(k))
            add(spacer(0.24f))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.35f, wide = true))
        },
        swiftKeyEnglishRows[3],
    )

    /**
     * persian affects only the symbol, Unicode and numeric pages; the letter modes ignore it and
     * choose by mode alone. Letter pages are shared lists, while the other pages are rebuilt on
     * each call.
     */
    fun rowsFor(
        mode: KeyboardMode,
        persian: Boolean = true,
        layoutStyle: KeyboardLayoutStyle = KeyboardLayoutStyle.GBOARD,
    ): List<List<KeySpec>> = when (layoutStyle) {
        // SAMSUNG is the only style with a separate Persian shift page; the others map
        // PERSIAN_SHIFT to their Persian rows.
        KeyboardLayoutStyle.SAMSUNG -> when (mode) {
            KeyboardMode.PERSIAN -> samsungPersianRows
            KeyboardMode.PERSIAN_SHIFT -> samsungPersianShiftRows
            KeyboardMode.ENGLISH -> samsungEnglishRows
            KeyboardMode.ENGLISH_SHIFT -> samsungEnglishShiftRows
            // These builders construct new lists on each call, unlike the letter pages above.
            KeyboardMode.SYMBOLS_1 -> buildSamsungSymbols1Rows(persian)
            KeyboardMode.SYMBOLS_2 -> buildSamsungSymbols2Rows(persian)
            // All three styles use the same Unicode symbol page and numeric pad.
            KeyboardMode.UNICODE_SYMBOLS -> buildUnicodeSymbolsRows(persian)
            KeyboardMode.NUMERIC_PAD -> buildNumericPadRows(persian)
        }
        KeyboardLayoutStyle.SWIFTKEY -> when (mode) {
            KeyboardMode.PERSIAN -> swiftKeyPersianRows
            // SWIFTKEY Persian has no shifted layout, so the shift mode returns the identical
            // list.
            KeyboardMode.PERSIAN_SHIFT -> swiftKeyPersianRows
            KeyboardMode.ENGLISH -> swiftKeyEnglishRows
            KeyboardMode.ENGLISH_SHIFT -> swiftKeyEnglishShiftRows
            KeyboardMode.SYMBOLS_1 -> buildSwiftKeySymbols1Rows(persian)
            KeyboardMode.SYMBOLS_2 -> buildSwiftKeySymbols2Rows(persian)
            KeyboardMode.UNICODE_SYMBOLS -> buildUnicodeSymbolsRows(persian)
            KeyboardMode.NUMERIC_PAD -> buildNumericPadRows(persian)
        }
        KeyboardLayoutStyle.GBOARD -> when (mode) {
            KeyboardMode.PERSIAN -> gboardPersianRows
            // The same applies in the GBOARD style: PERSIAN_SHIFT returns gboardPersianRows
            // unchanged.
            KeyboardMode.PERSIAN_SHIFT -> gboardPersianRows
            KeyboardMode.ENGLISH -> gboardEnglishRows
            KeyboardMode.ENGLISH_SHIFT -> gboardEnglishShiftRows
            KeyboardMode.SYMBOLS_1 -> buildGboardSymbols1Rows(persian)
            KeyboardMode.SYMBOLS_2 -> buildGboardSymbols2Rows(persian)
            KeyboardMode.UNICODE_SYMBOLS -> buildUnicodeSymbolsRows(persian)
            KeyboardMode.NUMERIC_PAD -> buildNumericPadRows(persian)
        }
    }

    /**
     * SAMSUNG symbols page 1 swaps in Persian digits, currency and punctuation when persian is
     * set, while the keys that need no language form stay the same.
     */
    private fun buildSamsungSymbols1Rows(persian: Boolean): List<List<KeySpec>> {
        val digits = if (persian) {
            listOf("۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹", "۰")
        } else {
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
        }
        val row2 = listOf("+", "×", "÷", "=", "/", "_", "<", ">", "[", "]").map { KeySpec(it) }
        // Only the fourth key changes with the language, taking the Persian currency sign in place
        // of "$".
        val row3 = listOf("!", "@", "#", if (persian) "﷼" else "$", "%", "^", "&", "*", "(", ")").map { KeySpec(it) }
        val row4 = buildList {
            add(KeySpec("1/2", type = KeyType.SHIFT, weight = 1.4f, wide = true))
            add(spacer(0.18f))
            // The last three keys switch to the Persian semicolon, comma and question mark, and
            // the other four are the same in both languages.
            for (k in listOf("-", "'", "\"", ":", if (persian) "؛" else ";", if (persian) "،" else ",", if (persian) "؟" else "?")) {
                add(KeySpec(k))
            }
            add(spacer(0.18f))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.4f, wide = true))
        }
        // The Persian bottom row copies the weights and ZWNJ key of samsungPersianRows' bottom row
        // but relabels the page key, and the English branch mirrors samsungEnglishRows' bottom row
        // in the same way.
        val row5 = if (persian) {
            listOf(
                KeySpec("اب", type = KeyType.SYMBOLS, weight = 1.44f, wide = true),
                KeySpec("🌐", type = KeyType.LANG, weight = 1f, wide = true),
                KeySpec("؟", "؟", weight = 1f, wide = true),
                KeySpec("فارسی", " ", type = KeyType.SPACE, weight = 3.66f, wide = false),
                KeySpec("◄┆►", "\u200c", type = KeyType.ZWNJ, weight = 1f, wide = true),
                KeySpec(".", ".", weight = 1f, wide = true),
                KeySpec("↵", type = KeyType.ENTER, weight = 1.44f, wide = true),
            )
        } else {
            listOf(
                KeySpec("ABC", type = KeyType.SYMBOLS, weight = 1.44f, wide = true),
                KeySpec("🌐", type = KeyType.LANG, weight = 1f, wide = true),
                KeySpec("?", "?", weight = 1f, wide = true),
                KeySpec("English (US)", " ", type = KeyType.SPACE, weight = 4.68f, wide = false),
                KeySpec(".", ".", weight = 1f, wide = true),
                KeySpec("↵", type = KeyType.ENTER, weight = 1.58f, wide = true),
            )
        }
        // The digit row is built last from the list chosen above, giving five rows in the order
        // the SAMSUNG letter pages use.
        return listOf(digits.map { KeySpec(it) }, row2, row3, row4, row5)
    }

    private fun buildSamsungSymbols2Rows(persian: Boolean): List<List<KeySpec>> {
        // Page 1 is rebuilt only to borrow its digit row and bottom row; its middle rows are
        // dropped, so both pages always show the same digits and bottom row for a given persian
        // value.
        val base = buildSamsungSymbols1Rows(persian)
        // The final key of the currency row is "$" for Persian and "₩" for English, since Persian
        // page 1 already replaced "$" with its own currency sign.
        return listOf(
            base[0],
            listOf("`", "~", "\\", "|", "{", "}", "€", "£", "¥", if (persian) "$" else "₩").map { KeySpec(it) },
            listOf("°", "•", "○", "●", "□", "■", "♠", "♡", "◇", "♣").map { KeySpec(it) },
            buildList {
                // This page-2 key carries the "2/2" label on the same SHIFT key type that page 1
                // labels "1/2".
                add(KeySpec("2/2", type = KeyType.SHIFT, weight = 1.4f, wide = true))
                add(spacer(0.18f))
                for (k in listOf("☆", "▪", "¤", "«", "»", "¡", "¿")) add(KeySpec(k))
                add(spacer(0.18f))
                add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.4f, wide = true))
            },
            base[4],
        )
    }

    /** SwiftKey symbols page 1. */
    private fun buildSwiftKeySymbols1Rows(persian: Boolean): List<List<KeySpec>> {
        // SWIFTKEY symbol pages keep ASCII digits even when persian is set, unlike the SAMSUNG
        // builder.
        val digits = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
        val row1 = digits.map { KeySpec(it) }
        val row2 = listOf("@", "#", "$", "&", "_", "-", "(", ")", "=", "%")
            .map { KeySpec(it) }
        // Only the question mark changes with the language in this row.
        val row3 = listOf(
            KeySpec("{&=", type = KeyType.SHIFT, weight = 1f, wide = true),
            KeySpec("\""), KeySpec("*"), KeySpec("'"),
            KeySpec(":"), KeySpec("/"), KeySpec("!"),
            KeySpec(if (persian) "؟" else "?"), KeySpec("+"),
            KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1f, wide = true),
        )
        // The bottom row has no language or emoji key, only the page switch, comma, space, period
        // and enter, and the comma switches to the Persian form when persian is set.
        val row4 = listOf(
            KeySpec(if (persian) "اب\u200cپ" else "abc", type = KeyType.SYMBOLS, weight = 1.35f, wide = true),
            KeySpec(if (persian) "،" else ",", weight = 1.24f, wide = true),
            KeySpec("␣", " ", type = KeyType.SPACE, weight = 5.7f, wide = false),
            KeySpec(".", ".", weight = 1.24f, wide = true),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.35f, wide = true),
        )
        return listOf(row1, row2, row3, row4)
    }

    /**
     * Page 2 has four rows and no digit row; the "123"-labelled SHIFT key in row 3 is its page
     * key.
     */
    private fun buildSwiftKeySymbols2Rows(persian: Boolean): List<List<KeySpec>> {
        val row1 = listOf(
            KeySpec("£", weight = 1.27f),
            KeySpec("€"),
            KeySpec("¥"),
            KeySpec("¢"),
            KeySpec("©"),
            KeySpec("®"),
            KeySpec("™"),
            KeySpec("~"),
            KeySpec("¿", weight = 1.27f),
        )
        val row2 = buildList {
            // This key inserts a tab character whatever its label, and only the arrow drawn on it
            // depends on persian.
            add(KeySpec(if (persian) "⇤" else "⇥", "\t", weight = 1.27f, wide = true))
            for (k in listOf("[", "]", "{", "}", "<", ">", "^")) add(KeySpec(k))
            add(KeySpec("¡", weight = 1.27f))
        }
        val row3 = buildList {
            // The page key is labelled "123" here, while SWIFTKEY page 1 labels its SHIFT key
            // "{&=".
            add(KeySpec("123", type = KeyType.SHIFT, weight = 1.27f, wide = true))
            add(KeySpec("`"))
            add(KeySpec(if (persian) "؛" else ";"))
            add(KeySpec("÷"))
            add(KeySpec("\\"))
            add(KeySpec("|"))
            add(KeySpec("¦"))
            add(KeySpec("¬"))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.27f, wide = true))
        }
        // The space key weighs 3.35 here against 5.7 on page 1, which leaves room for four symbol
        // keys beside it in the bottom row.
        val row4 = listOf(
            KeySpec(if (persian) "اب\u200cپ" else "abc", type = KeyType.SYMBOLS, weight = 1.27f, wide = true),
            KeySpec("␣", " ", type = KeyType.SPACE, weight = 3.35f, wide = false),
            KeySpec("×", weight = 1f),
            KeySpec("§", weight = 1f),
            KeySpec("¶", weight = 1f),
            KeySpec("°", weight = 1.05f),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.27f, wide = true),
        )
        return listOf(row1, row2, row3, row4)
    }

    /**
     * The same page serves all three styles. Only the labels and the guillemet pairing depend on
     * persian.
     */
    private fun buildUnicodeSymbolsRows(persian: Boolean): List<List<KeySpec>> = listOf(
        listOf("♥", "♡", "❤", "❥", "★", "☆", "✦", "✧", "✿", "❀").map { KeySpec(it) },
        listOf("→", "←", "↑", "↓", "↔", "➔", "➤", "✓", "✔", "✘").map { KeySpec(it) },
        buildList {
            // The SHIFT-typed key takes the label the GBOARD symbol pages use for each language.
            add(KeySpec(if (persian) "؟۳۲۱" else "?123", type = KeyType.SHIFT, weight = 1.5f, wide = true))
            // The pairing follows the language. With persian set, the "«" key inserts "»" and its
            // neighbour does the reverse, while in English each key inserts what it shows.
            add(pairedKey("«", "»", wantOpen = true, paired = persian))
            add(pairedKey("«", "»", wantOpen = false, paired = persian))
            for (k in listOf("—", "…", "°", "±", "≈", "∞")) add(KeySpec(k))
            add(KeySpec("⌫", type = KeyType.BACKSPACE, weight = 1.5f, wide = true))
        },
        listOf(
            KeySpec(if (persian) "اب\u200cپ" else "ABC", type = KeyType.SYMBOLS, weight = 1.5f, accent = true, wide = true),
            KeySpec("©", "©", weight = 1f, wide = true),
            KeySpec("™", "™", weight = 1f, wide = false),
            KeySpec(if (persian) "فارسی" else "English", " ", type = KeyType.SPACE, weight = 4f, wide = false),
            KeySpec("€", "€", weight = 1f, wide = true),
            KeySpec("↵", type = KeyType.ENTER, weight = 1.5f, accent = true, wide = true),
        ),
    )
}
