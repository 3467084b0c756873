/*
 * Fixed set of loop patterns offered in the picker, each with an icon, a label string and an
 * ordered sequence of LoopJob steps passed to the editor task. The order of the constants is the
 * order of the picker list, and ordinal() maps a saved choice back to its list position. As with
 * any Java enum, serialized values are stored by constant name, so renaming a constant affects
 * stored option data.
 */
package com.mobile.bizo.loop;

import com.mobile.bizo.loop.LoopEditorTask.LoopJob;

public enum LoopType {
	/**
	 * In every type the first LoopJob argument counts up from 0. The second and third lie between
	 * 0 and 1, the first step starts at 0 and the last ends at 0. In all types except Enclenque,
	 * each step starts at the value where the previous one ended.
	 */
	STANDARD(R.drawable.options_loop_slack, R.string.loop_standard,
			new LoopJob(0, 0, 1, 2),
			new LoopJob(1, 1, 0, 0.5f),
			new LoopJob(2, 0, 1, 2),
			new LoopJob(3, 1, 0, 0.5f),
			new LoopJob(4, 0, 1, 2),
			new LoopJob(5, 1, 0, 0.5f)
			), 
	BOOM(R.drawable.options_loop_slack,R.string.loop_boom,
			new LoopJob(0, 0, 0.6f, 3),
			new LoopJob(1, 0.6f, 1, 0.5f),
			new LoopJob(2, 1, 0.6f, 3),
			new LoopJob(3, 0.6f, 0, 0.3f),
			new LoopJob(4, 0, 0.6f, 3),
			new LoopJob(5, 0.6f, 1, 0.5f),
			new LoopJob(6, 1, 0.6f, 3),
			new LoopJob(7, 0.6f, 0, 0.3f)
			), 
	FrontBack(R.drawable.options_loop_slack,R.string.loop_frontback,
			new LoopJob(0, 0, 0.5f, 1.5f),
			new LoopJob(1, 0.5f, 1, 0.25f),
			new LoopJob(2, 1, 0.5f, 1.5f),
			new LoopJob(3, 0.5f, 0, 0.25f),
			new LoopJob(4, 0, 0.5f, 1.5f),
			new LoopJob(5, 0.5f, 1, 0.25f),
			new LoopJob(6, 1, 0.5f, 1.5f),
			new LoopJob(7, 0.5f, 0, 0.25f)
			), 
	/**
	 * Its last step, like steps 4 to 7 of ANDADOR, passes only three arguments and so uses another
	 * LoopJob constructor.
	 */
	SKI(R.drawable.options_loop_slack,R.string.loop_ski,
			new LoopJob(0, 0, 0.6f, 2),
			new LoopJob(1, 0.6f, 1, 4),
			new LoopJob(2, 1, 0.6f, 0.3f),
			new LoopJob(3, 0.6f, 1, 4),
			new LoopJob(4, 1, 0.6f, 0.3f),
			new LoopJob(5, 0.6f, 1, 3),
			new LoopJob(6, 1, 0.6f, 0.3f),
			new LoopJob(7, 0.6f, 0)
			),
	SLOWMO(R.drawable.options_loop_slack,R.string.loop_slowmo,
			new LoopJob(0, 0, 0.25f, 1.5f),
			new LoopJob(1, 0.25f, 0.5f, 0.25f),
			new LoopJob(2, 0.5f, 0.75f, 1.5f),
			new LoopJob(3, 0.75f, 1, 0.25f),
			new LoopJob(4, 1, 0.75f, 1.5f),
			new LoopJob(5, 0.75f, 0.5f, 0.25f),
			new LoopJob(6, 0.5f, 0.25f, 1.5f),
			new LoopJob(7, 0.25f, 0, 0.25f)
			),
	ANDADOR(R.drawable.options_loop_slack,R.string.loop_andador,
			new LoopJob(0, 0, 0.5f, 2),
			new LoopJob(1, 0.5f, 0.25f, 0.25f),
			new LoopJob(2, 0.25f, 0.75f, 2),
			new LoopJob(3, 0.75f, 0.5f, 0.25f),
			new LoopJob(4, 0.5f, 1),
			new LoopJob(5, 1, 0.75f),
			new LoopJob(6, 0.75f, 1),
			new LoopJob(7, 1, 0)
			),
	BOMBERO(R.drawable.options_loop_slack,R.string.loop_bombero,
			new LoopJob(0, 0, 0.75f, 3),
			new LoopJob(1, 0.75f, 0.5f, 0.25f),
			new LoopJob(2, 0.5f, 0.75f, 3),
			new LoopJob(3, 0.75f, 0.5f, 0.3f),
			new LoopJob(4, 0.5f, 0.75f, 4),
			new LoopJob(5, 0.75f, 0.5f, 0.3f),
			new LoopJob(6, 0.5f, 1, 5),
			new LoopJob(7, 1, 0, 0.25f)
			),
	BUNGEE(R.drawable.options_loop_slack,R.string.loop_bungee,
			new LoopJob(0, 0, 1, 2),
			new LoopJob(1, 1, 0.125f, 0.3f),
			new LoopJob(2, 0.125f, 0.875f, 2),
			new LoopJob(3, 0.875f, 0.375f, 0.4f),
			new LoopJob(4, 0.375f, 0.625f, 3),
			new LoopJob(5, 0.625f, 0, 0.3f)
			),
	Enclenque(R.drawable.options_loop_slack,R.string.loop_enclenque,
			new LoopJob(0, 0, 0.5f, 1.5f),
			new LoopJob(1, 0.25f, 0.75f, 0.25f),
			new LoopJob(2, 0.5f, 1, 1.5f),
			new LoopJob(3, 0.75f, 1, 0.25f),
			new LoopJob(4, 1, 0.5f, 1.5f),
			new LoopJob(5, 0.75f, 0.25f, 0.25f),
			new LoopJob(6, 0.5f, 0, 1.5f),
			new LoopJob(7, 0.25f, 0, 0.25f)
			);
	
	public final int labelStringId;
	public final int iconResId;
	/**
	 * The varargs array is stored as passed, so writing into it changes the pattern for every user
	 * of that constant.
	 */
	public final LoopJob[] loopJobs;
	
	/**
	 * The icon comes before the label here, the reverse of the field declaration order.
	 */
	LoopType(int iconId, int labelId, LoopJob... loopJobs) {
		this.iconResId = iconId;
		this.labelStringId = labelId;
		this.loopJobs = loopJobs;
	}
	
}
