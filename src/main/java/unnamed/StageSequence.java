/*
 * Steps through a fixed order of start-up stages, 1 then 0 then 2, loading each stage's assets as
 * it becomes current. After the last stage it hands over to LoadingScreen.begin(0).
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class StageSequence
{
	
	byte[] stageOrder;
	/**
	 * stageIndex points into stageOrder, and currentStage holds the value at that position.
	 */
	byte stageIndex;
	byte currentStage;
	int stageTimer;
	Image stageImage;
	SeedAnimation logoAnim;
	int logoFrame;
	int logoStep;
	int logoTimer;
	
	public StageSequence()
	{
		this.stageOrder = null;
		this.stageIndex = 0;
		this.currentStage = 0;
		this.stageTimer = 0;
		this.stageImage = null;
		this.logoAnim = null;
		this.stageOrder = new byte[]{1, 0, 2};
		if (this.stageOrder.length > 0)
		{
			this.currentStage = this.stageOrder[this.stageIndex];
			this.loadStage(this.currentStage);
		}
		else
		{
			LoadingScreen.begin((byte)0);
		}
	}
	
	/**
	 * Clears stageTimer and loads the next stage. From the last stage it starts LoadingScreen
	 * instead and leaves stageIndex unchanged.
	 */
	final void advance()		// stage sequence
	{
		this.stageTimer = 0;
		// loading
		if (this.stageIndex < this.stageOrder.length - 1)
		{
			this.stageIndex++;
			this.currentStage = this.stageOrder[this.stageIndex];
			this.loadStage(this.currentStage);
		}
		else
		{	// if all stages finished
			LoadingScreen.begin((byte)0);
		}
	}
	
	/**
	 * Stage 0 loads the logo animation and primes logoFrame and logoTimer from step 0 of part 0.
	 * Stage 1 loads a single image. Any other value loads nothing.
	 */
	private void loadStage(byte stage)
	{
		switch (stage)
		{
			case 0:
				this.logoAnim = new SeedAnimation();
				try
				{
					this.logoAnim.load("/washinature.bin");
					this.logoAnim.loadImage("/washinature.seed");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				this.logoStep = 0;
				this.logoFrame = this.logoAnim.getPartId(0, this.logoStep);
				this.logoTimer = this.logoAnim.getPartValue(0, this.logoStep);
				return;
			case 1:
				this.stageImage = GameScreen.loadSeedImage("/sp.seed");
				return;
		}
	}

}
