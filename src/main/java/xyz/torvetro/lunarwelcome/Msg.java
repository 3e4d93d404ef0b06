package xyz.torvetro.lunarwelcome;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Text formatting for LunarWelcome.
 *
 * <p>Text is parsed into an Adventure {@link Component}, either as MiniMessage markup
 * or as legacy {@code &} colour codes.
 *
 * <p>Only {@code %placeholder%} pairs are applied to raw text.
 */
public final class Msg {

    /** Legacy serializer that understands {@code &} codes and hex colours. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private Msg() {
    }

    /**
     * Parses {@code text} into a component.
     *
     * @param miniMessage when {@code true} the text is MiniMessage markup, otherwise it
     *        is legacy {@code &} colour codes
     */
    public static Component parse(String text, boolean miniMessage) {
        // Null and empty text both give an empty component rather than failing in the parser.
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        return miniMessage
                ? MiniMessage.miniMessage().deserialize(text)
                : LEGACY.deserialize(text);
    }

    /** Applies {@code %old%} / {@code new} pairs. Placeholder names are case-sensitive. */
    public static String apply(String text, String... replacements) {
        if (text == null) {
            return "";
        }
        // Text without any % cannot contain a placeholder, so it is returned unchanged without
        // scanning the pairs.
        if (replacements.length == 0 || text.indexOf('%') < 0) {
            return text;
        }
        String out = text;
        // Pairs are applied in order; a trailing odd value has no partner and is ignored. A value
        // that itself contains a later key is replaced again, e.g. pairs ("%a%","%b%","%b%","x")
        // turn "%a%" into "x".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            out = out.replace(replacements[i], replacements[i + 1]);
        }
        return out;
    }

    /** Renders a component back to plain text. */
    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
