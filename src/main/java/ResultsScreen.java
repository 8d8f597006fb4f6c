import javax.microedition.lcdui.Graphics;

/** The end of a career season: the player's final standing and the season's prize, then back to the career menu. */
public final class ResultsScreen implements Screen {
	public App app;
	public int season;
	public int rank;
	public RaceScreen raceScreen;
	/** the prize money the season's races paid */
	public int prize;

	public ResultsScreen(App pApp, int pSeason, int pRank, RaceScreen pRaceScreen) {
		app = pApp;
		season = pSeason;
		rank = pRank;
		raceScreen = pRaceScreen;
		// Season n covers races (n-1)*6 to n*6-1; for example, season 2 sums the prizes of races 6
		// to 11.
		for (int race = (season - 1) * 6; race < season * 6; race++) {
			prize += app.menuScreen.getRacePrize(race);
		}
	}

	public void reset() {
		app.setSoftKeys(6, 0);
	}

	public final void paint(Graphics g) {
		int centerX = App.screenWidth / 2;
		g.setColor(0);
		g.fillRect(0, 0, App.screenWidth, App.screenHeight);
		app.drawImage(App.flagScreenImage, 0, 0);
		app.drawTitle(App.texts[81 + season], 40, Fonts.menuFont, 0xFFFFFF);
		app.drawTextColored(App.texts[115] + rank, centerX, 80, 4, 8);
		app.drawText(new String(App.profile.playerName).trim() + " " + App.texts[124] + prize, centerX, 100, 4);
		app.drawText(App.texts[125] + App.profile.money, centerX, 120, 4);
		// The closing line and its color depend on whether the career is complete.
		app.drawTextColored(App.texts[App.profile.careerComplete ? 117 : 116], centerX, 150, 4, App.profile.careerComplete ? 9 : 5);
		app.finishFrame();
	}

	/** Fire, a soft key or back: the career menu, where the next season goes on unless the career is over. */
	public final void handleKey(int key) {
		// All of these keys do the same thing, and any other key is ignored.
		switch (key) {
			case -100:
			case -7:
			case -6:
			case -5:
			case 53:
				// The renderer is released only when a race screen was given. The race is then
				// dropped either way.
				if (raceScreen != null) {
					raceScreen.renderer.release();
				}
				app.raceScreen = null;
				// Screen 3 is the career menu.
				app.menuScreen.setScreen(3, 0);
				app.showScreen(app.menuScreen);
				break;
		}
	}
}
