/**
 * Two sets of ten index-matched screen positions; the alt set differs only in x at indexes 0 and
 * 7.
 */
public interface ScreenLayout {

	public final static int[] stageXs = { 38, 95, 154, 5, 63, 121, 179, 36, 95, 154 };
	public final static int[] stageYs = { 125, 125, 125, 185, 185, 185, 185, 245, 245, 245 };



	public final static int[] altStageXs = { 39, 95, 154, 5, 63, 121, 179, 39, 95, 154 };
	public final static int[] altStageYs = { 125, 125, 125, 185, 185, 185, 185, 245, 245, 245 };


}
