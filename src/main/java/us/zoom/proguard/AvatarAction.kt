package us.zoom.proguard

/** An entry of the avatar action sheet; onClick runs it on the sheet's item. */
sealed class AvatarAction(val onClick: (AvatarItem) -> Unit) {
    class Edit(onClick: (AvatarItem) -> Unit) : AvatarAction(onClick)

    class Delete(onClick: (AvatarItem) -> Unit) : AvatarAction(onClick)

    class Apply(onClick: (AvatarItem) -> Unit) : AvatarAction(onClick)
}
