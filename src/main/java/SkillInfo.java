/*
 * Describes one skill of a character and builds its on-screen description as wrapped TextLine
 * rows. Skill data is found once through GameDataLoader.findSkill and then cached. The description
 * is cached by character level and rebuilt when the level changes or no lines exist yet. The rows
 * show the name and type, then the current level with its mana cost and effects, then the next
 * level's requirements colored by whether the character meets them, and finally an upgrade prompt
 * when every requirement holds.
 */
import java.util.Vector;

final class SkillInfo {
	public byte skillId;
	public byte skillLevel;
	public byte maxSkillLevel;
	public NpcData cachedData;
	TextLine[] descriptionLines;
	public short cachedLevel;
	/**
	 * Indexed by data.rank, so rank must be 0 to 4.
	 */
	static String[] typeNames = { "普攻", "技能", "魔法", "合技", "被动技能" };

	public final NpcData getData()
	{
		// A null lookup is not cached, so every call retries findSkill.
		if (this.cachedData != null) {
			return this.cachedData;
		}
		this.cachedData = GameDataLoader.findSkill(this.skillId, GameDataLoader.skills);
		return this.cachedData;
	}

	public final TextLine[] buildDescription(MapState character)
	{
		short level = character.level;
		// The cache is keyed on level alone, so changes to skillLevel or to the compared stats do
		// not trigger a rebuild.
		if ((this.cachedLevel == level) && (this.descriptionLines != null)) {
			return this.descriptionLines;
		}
		this.cachedLevel = level;
		Vector v = new Vector();
		NpcData data = getData();
		if (data == null) {
			return null;
		}

		v.addElement(new TextLine(new StringBuffer().append(data.nameText).append("(").append(typeNames[data.rank]).append(")").toString(), 13434726, 240, UiUtil.largeFont));

		if (this.skillLevel == 0) {
			v.addElement(new TextLine("当前等级:未学习", 16777215, 240, UiUtil.largeFont));
		} else {
			v.addElement(new TextLine(new StringBuffer().append("当前等级:").append(this.skillLevel).toString(), 16777215, 240, UiUtil.largeFont));

			if (data.rank == 1) {
				// The current level uses entries[skillLevel - 1], so skill level 1 reads
				// entries[0]. Only rank 1 shows a mana cost, taken from extra.
				v.addElement(new TextLine(new StringBuffer().append("消耗魔法:").append(data.entries[(this.skillLevel - 1)].extra).toString(), 16777215, 240, UiUtil.largeFont));
			}

			for (int j = 0; j < data.entries[(this.skillLevel - 1)].frames.length; j++) {
				v.addElement(new TextLine(GameDataLoader.formatEffectDesc(data.entries[(this.skillLevel - 1)].frames[j]), 65535, 240, UiUtil.largeFont));
			}
		}

		// The maxed line appears when skillLevel reaches maxSkillLevel or when no entry remains.
		// For example, 3 entries and skillLevel 3 show it even if maxSkillLevel is 5.
		if ((this.skillLevel == this.maxSkillLevel) || (data.entries.length == this.skillLevel)) {
			v.addElement(new TextLine("下一等级:已为最高级", 592137, 240, UiUtil.largeFont));
		} else {
			v.addElement(new TextLine(new StringBuffer().append("下一等级:").append(this.skillLevel + 1).toString(), 11002325, 240, UiUtil.largeFont));

			if (data.rank == 1) {
				v.addElement(new TextLine(new StringBuffer().append("消耗魔法:").append(data.entries[this.skillLevel].extra).toString(), 16777215, 240, UiUtil.largeFont));
			}

			// Next-level data is entries[skillLevel]. Each requirement row takes the first color
			// when the requirement exceeds the character's value and the second color otherwise.
			v.addElement(new TextLine(new StringBuffer().append("等级要求:").append(data.entries[this.skillLevel].hpLimit).toString(), data.entries[this.skillLevel].hpLimit > level ? 16716032 : 16776960, 240, UiUtil.largeFont));

			if (data.entries[this.skillLevel].atk > 0) {
				// Requirements are compared against MapState fields as they stand: atk with posY,
				// spd with dirX, def with hpBonus, mag with mpBonus, id with status. Only positive
				// requirements get a row.
				v.addElement(new TextLine(new StringBuffer().append("力量要求:").append(data.entries[this.skillLevel].atk).toString(), data.entries[this.skillLevel].atk > character.posY ? 16716032 : 16776960, 240, UiUtil.largeFont));
			}

			if (data.entries[this.skillLevel].spd > 0) {
				v.addElement(new TextLine(new StringBuffer().append("智力要求:").append(data.entries[this.skillLevel].spd).toString(), data.entries[this.skillLevel].spd > character.dirX ? 16716032 : 16776960, 240, UiUtil.largeFont));
			}

			if (data.entries[this.skillLevel].def > 0) {
				v.addElement(new TextLine(new StringBuffer().append("敏捷要求:").append(data.entries[this.skillLevel].def).toString(), data.entries[this.skillLevel].def > character.hpBonus ? 16716032 : 16776960, 240, UiUtil.largeFont));
			}

			if (data.entries[this.skillLevel].mag > 0) {
				v.addElement(new TextLine(new StringBuffer().append("体质要求:").append(data.entries[this.skillLevel].mag).toString(), data.entries[this.skillLevel].mag > character.mpBonus ? 16716032 : 16776960, 240, UiUtil.largeFont));
			}

			if (data.entries[this.skillLevel].id > 0) {
				v.addElement(new TextLine(new StringBuffer().append("人品要求:").append(data.entries[this.skillLevel].id).toString(), data.entries[this.skillLevel].id > character.status ? 16716032 : 16776960, 240, UiUtil.largeFont));
			}

			for (int k = 0; k < data.entries[this.skillLevel].frames.length; k++) {
				v.addElement(new TextLine(GameDataLoader.formatEffectDesc(data.entries[this.skillLevel].frames[k]), 65535, 240, UiUtil.largeFont));
			}

		}

		// The prompt needs all six checks to pass, including zero requirements that had no row.
		if ((this.skillLevel < this.maxSkillLevel) && (data.entries.length > this.skillLevel) && (data.entries[this.skillLevel].hpLimit <= level) && (character.posY >= data.entries[this.skillLevel].atk) && (character.dirX >= data.entries[this.skillLevel].spd) && (character.hpBonus >= data.entries[this.skillLevel].def) && (character.mpBonus >= data.entries[this.skillLevel].mag) && (character.status >= data.entries[this.skillLevel].id))
		{
			v.addElement(new TextLine("点击A键或者Fire键升级技能", 65280, 240, UiUtil.largeFont));
		}

		// The copied array becomes the cache that later calls at the same level return.
		this.descriptionLines = new TextLine[v.size()];
		v.copyInto(this.descriptionLines);
		return this.descriptionLines;
	}
}
