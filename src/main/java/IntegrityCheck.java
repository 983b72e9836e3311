/**
 * The values the public static check fields start with. GameCanvas compares guard0..7 with
 * clockwise, MainMenuScreen compares checkA and checkB with expected[18] and [19], and [14..17]
 * hold GameData.baseValue14..17; a field changed at run time stops the methods it guards.
 */
public class IntegrityCheck {
	public static final int[] clockwise = {44301, 52169, 52269, 14946, 64767, 24977, 31725, 64844};

	public static final int[] expected = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		26222, 25445, 60737, 38501, 0x0000A1FC, 0x0000135E
	};
}
